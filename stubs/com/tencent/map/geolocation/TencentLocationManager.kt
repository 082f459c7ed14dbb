/*
 * Stand-in for the location SDK com.tencent.map.geolocation, whose served build needs the vendor's
 * server and native libraries. It holds only the members that this plug-in calls and does the
 * device's part through Android's own LocationManager.
 */
package com.tencent.map.geolocation

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/** A fix, as the SDK reports it. */
class TencentLocation(fix: Location) {
    val provider: String? = fix.provider
    val latitude = fix.latitude
    val longitude = fix.longitude
    val altitude = fix.altitude
    val accuracy = fix.accuracy
    val bearing = fix.bearing
    val speed = fix.speed
    val time = fix.time
    val extra: Bundle? = fix.extras
}

interface TencentLocationListener {
    fun onLocationChanged(location: TencentLocation, error: Int, reason: String)
    fun onStatusUpdate(name: String, status: Int, desc: String)
}

object TencentLocationManagerOptions {
    var key: String? = null
        private set
    var debuggable = false
        private set
    var extraKey: String? = null
        private set

    fun setKey(key: String) { this.key = key }
    fun setDebuggable(debuggable: Boolean) { this.debuggable = debuggable }
    fun setExtraKey(extraKey: String) { this.extraKey = extraKey }
}

class TencentLocationRequest private constructor() {
    var locMode = 0
        private set
    var allowGPS = true
        private set
    var requestLevel = 0
        private set
    var gnssSource = 0
        private set
    var interval = 0L
        private set

    fun setLocMode(locMode: Int) { this.locMode = locMode }
    fun setAllowGPS(allowGPS: Boolean) { this.allowGPS = allowGPS }
    /**
     * The level is stored but never read in this stub, so no address or place details are added,
     * whereas the SDK's request level chooses how much such detail a fix carries.
     */
    fun setRequestLevel(requestLevel: Int) { this.requestLevel = requestLevel }
    fun setGnssSource(gnssSource: Int) { this.gnssSource = gnssSource }
    fun setInterval(interval: Long) { this.interval = interval }

    companion object {
        fun create() = TencentLocationRequest()
    }
}

class TencentLocationManager private constructor(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = LinkedHashSet<TencentLocationListener>()
    private var updates: LocationListener? = null
    private var notificationId = 0

    /** The request being served. */
    var request: TencentLocationRequest? = null
        private set

    fun addLocationListener(listener: TencentLocationListener) {
        listeners.add(listener)
    }

    fun requestSingleFreshLocation(request: TencentLocationRequest, listener: TencentLocationListener, looper: Looper) =
        listen(request, listener, looper, true)

    fun requestLocationUpdates(request: TencentLocationRequest, listener: TencentLocationListener) =
        listen(request, listener, Looper.myLooper() ?: Looper.getMainLooper(), false)

    fun removeUpdates(listener: TencentLocationListener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) stopListening()
    }

    /**
     * This stub only posts the notification, whereas the SDK's version runs location in a
     * foreground service that shows it.
     */
    fun enableForegroundLocation(id: Int, notification: Notification) {
        notificationId = id
        notifications().notify(id, notification)
    }

    fun disableForegroundLocation(removeNotification: Boolean) {
        if (removeNotification && notificationId != 0) notifications().cancel(notificationId)
        notificationId = 0
    }

    /** Listens on GPS, or on the network where the request disallows GPS; once ends after the first fix. */
    private fun listen(request: TencentLocationRequest, listener: TencentLocationListener, looper: Looper, once: Boolean) {
        stopListening()
        this.request = request
        listeners.add(listener)
        val provider = if (request.allowGPS) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        if (!locationManager.isProviderEnabled(provider)) {
            deliver(TencentLocation(Location(provider)), ERROR_UNKNOWN, "$provider provider is off")
            return
        }
        val updates = LocationListener { fix ->
            if (once) stopListening()
            deliver(TencentLocation(fix), 0, "OK")
        }
        this.updates = updates
        locationManager.requestLocationUpdates(provider, request.interval, 0f, updates, looper)
    }

    private fun stopListening() {
        updates?.let { locationManager.removeUpdates(it) }
        updates = null
    }

    private fun deliver(location: TencentLocation, error: Int, reason: String) =
        listeners.toList().forEach { it.onLocationChanged(location, error, reason) }

    private fun notifications() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private const val ERROR_UNKNOWN = 404
        private var instance: TencentLocationManager? = null

        var userAgreePrivacy = false
            private set

        fun getInstance(context: Context): TencentLocationManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: TencentLocationManager(app).also { instance = it }
        }

        /**
         * This stub stores the flag but never checks it, while the SDK declines to locate until
         * privacy consent is given.
         */
        fun setUserAgreePrivacy(agree: Boolean) { userAgreePrivacy = agree }
    }
}
