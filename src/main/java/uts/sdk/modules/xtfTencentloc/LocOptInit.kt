/*
 * Holds the typed options for starting location: only key is required and marked @JsonNotNull.
 * Every other setting defaults to null, so an option left unset can be told apart from one set to
 * false or zero.
 */
package uts.sdk.modules.xtfTencentloc

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocOptInit(
    @JsonNotNull
    var key: String,
    var locationMode: Number? = null,
    var allowGPS: Boolean? = null,
    var allowDirection: Boolean? = null,
    var indoorLocationMode: Boolean? = null,
    var gpsFirst: Boolean? = null,
    var gpsTimeOut: Number? = null,
    var interval: Number? = null,
    /**
     * 后台定位
     */
    var backgroundLoc: Boolean? = null,
    /**
     * 前台服务图标
     */
    var notificationIconName: String? = null,
    /**
     * 通知渠道
     */
    var notificationChannel: String? = null,
    /**
     * 标题
     */
    var notificationTitle: String? = null,
    /**
     * 描述
     */
    var notificationMsg: String? = null,
    /**
     * 是否单独使用北斗定位
     */
    var enableBeiDou: Boolean? = null,
    var beidouExtraKey: String? = null,
    var beidouType: Number? = null,
    var requestLevel: Number? = null
) : UTSObject()
