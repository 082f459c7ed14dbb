/*
 * Mirrors the LocOptInit fields as open properties on a UTSJSONObject subclass, giving the same
 * option set a JSON-object form in which every field except key starts as null.
 */
package uts.sdk.modules.xtfTencentloc

import io.dcloud.uts.UTSJSONObject

open class LocOptInitJSONObject() : UTSJSONObject() {
    /**
     * Because key is lateinit with no default, reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit open var key: String
    open var locationMode: Number? = null
    open var allowGPS: Boolean? = null
    open var allowDirection: Boolean? = null
    open var indoorLocationMode: Boolean? = null
    open var gpsFirst: Boolean? = null
    open var gpsTimeOut: Number? = null
    open var interval: Number? = null
    // 后台定位
    open var backgroundLoc: Boolean? = null
    // 前台服务图标
    open var notificationIconName: String? = null
    // 通知渠道
    open var notificationChannel: String? = null
    // 标题
    open var notificationTitle: String? = null
    // 描述
    open var notificationMsg: String? = null
    // 是否单独使用北斗定位
    open var enableBeiDou: Boolean? = null
    open var beidouExtraKey: String? = null
    open var beidouType: Number? = null
    open var requestLevel: Number? = null
}
