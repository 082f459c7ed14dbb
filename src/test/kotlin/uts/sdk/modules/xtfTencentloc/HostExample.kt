/*
 * Drives the plug-in's ByJs entry points under Robolectric in the order given by the calls
 * property, acting as page script, user and device at once. After each call it grants a pending
 * permission request when grant is true. It then runs the main looper so posted answers fire. For
 * start or initOpt it feeds each fix from the fixes property as a simulated location, one second
 * apart. It prints callback payloads as fastjson text, the intent from openLocSetting and any
 * notifications showing after start, initOpt or stop.
 */
package uts.sdk.modules.xtfTencentloc

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.alibaba.fastjson.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: plays the host framework's part, calling the plug-in's ...ByJs functions as page
 * script would, and the device's and the user's. Run it as the README says:
 * mvn -q test -Dtest=HostExample -Dcalls=... -Dopt='{...}' -Dgrant=true -Dgps=true -Dfixes='lat,lng;lat,lng'
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * An unset or empty property both fall back to the default, so -Dgps= behaves like leaving gps
     * out.
     */
    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    private fun printing(name: String) = object : UTSCallback() {
        // Only the first argument is printed; any further ones are dropped.
        override fun invoke(vararg args: Any?): Any? = println("$name: ${JSON.toJSONString(args[0])}")
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.uniActivity = activity
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, prop("gps", "true").toBoolean())
        // The network provider is always on, so only GPS can be switched off from the command
        // line.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val opt = JSON.parseObject(prop("opt", """{"key":"demo"}"""), LocOptInitJSONObject::class.java)
        // Only an explicit allowGPS of false moves fixes to the network provider; null or true
        // keeps GPS, matching the provider the stubbed SDK listens on for such a request.
        val provider = if (opt.allowGPS == false) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        // The default registers the listener, starts and stops; a name not in the list below
        // throws and ends the run.
        for (call in prop("calls", "onSetLocListener,start,stop").split(",")) {
            when (call) {
                "isHavePermision" -> println("$call: ${isHavePermisionByJs(fine)}")
                "requestPermison" -> requestPermisonByJs(fine, printing(call))
                "isProviderEnabled" -> println("$call: ${isProviderEnabledByJs()}")
                "openLocSetting" -> openLocSettingByJs()
                "onSetLocListener" -> onSetLocListenerByJs(printing("location"))
                "start" -> startByJs(opt)
                "initOpt" -> initOptByJs(opt)
                "stop" -> stopByJs()
                else -> throw IllegalArgumentException("unknown call $call")
            }
            // Once any permission request has been made this stays non-null, so every later call
            // grants again; granting before the looper idles lets the posted permission answer see
            // the grant.
            if (shadowOf(activity).lastRequestedPermission != null && prop("grant", "true").toBoolean()) {
                shadowOf(app).grantPermissions(fine)
            }
            shadowOf(Looper.getMainLooper()).idle()
            if (call == "openLocSetting") {
                val intent = shadowOf(app).nextStartedActivity
                println("$call: ${intent.action} flags=${intent.flags}")
            }
            if (call == "start" || call == "initOpt") {
                // Entries are separated by ";" and each must be "lat,lng"; fewer than two numbers
                // or a non-number throws.
                for (fix in prop("fixes", "39.9087,116.3975").split(";")) {
                    val (lat, lng) = fix.split(",").map { it.trim().toDouble() }
                    shadowOf(locations).simulateLocation(Location(provider).apply {
                        latitude = lat
                        longitude = lng
                        time = System.currentTimeMillis()
                        // Elapsed time comes from the clock that idleFor advances, so successive
                        // fixes are one second apart and can pass a request interval up to 1000
                        // ms.
                        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    })
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
            }
            if (call == "start" || call == "initOpt" || call == "stop") {
                // Read after the fixes, so after stop this shows whether the notification was
                // removed.
                for (shown in notifications.activeNotifications) {
                    val extras = shown.notification.extras
                    println("$call: notification ${shown.id} ${extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                        "${extras.getCharSequence(Notification.EXTRA_TEXT)} " +
                        app.resources.getResourceEntryName(shown.notification.smallIcon.resId))
                }
            }
        }
    }
}
