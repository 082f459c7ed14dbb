/*
 * Forwards location callbacks to the shared onLocListener as TenLocation values. On success the
 * location is serialized with fastjson and reparsed into IRootType; failures carry only the error
 * code and reason. Status updates are dropped.
 */
package uts.sdk.modules.xtfTencentloc

import com.alibaba.fastjson.JSON
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.numberEquals

open class MyTencentLocationListener : TencentLocationListener {
    override fun onLocationChanged(location: TencentLocation, error: Int, reason: String) {
        if (numberEquals(UTSNumber.from(error), 0)) {
            // 定位成功
            var jsonString = JSON.toJSONString(location)
            // The !! makes a null parse result throw instead of sending a TenLocation with no
            // position.
            var locaton = io.dcloud.uts.JSON.parseType<IRootType>(jsonString)
            onLocListener?.onRecvice(TenLocation(state = true, error = UTSNumber.from(error), reason = reason, locaton = locaton!!))
        } else if (systemOpt != null) {
            // Failures reach the listener only when systemOpt is non-null.
            onLocListener?.onRecvice(TenLocation(false, UTSNumber.from(error), reason))
        }
    }

    override fun onStatusUpdate(name: String, status: Int, desc: String) {
    }
}
