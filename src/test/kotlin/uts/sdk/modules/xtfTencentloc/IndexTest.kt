/*
 * Checks each ByJs entry point under Robolectric against the stubbed location SDK and host API.
 * Before every test it clears the plug-in's shared systemOpt and isCreateChannel. It also enables
 * GPS and registers a listener that collects every TenLocation into received, so each test reads
 * its outcome from that list. The report helper feeds fixes through the shadow LocationManager and
 * runs the main looper, so deliveries land before the asserts. Permission starts denied; tests
 * that need fixes grant ACCESS_FINE_LOCATION first.
 */
package uts.sdk.modules.xtfTencentloc

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.tencent.map.geolocation.TencentLocationManagerOptions
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexTest {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val app = RuntimeEnvironment.getApplication()
    private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * JUnit builds a new instance per test, so this list starts empty in every test and holds
     * deliveries in order.
     */
    private val received = mutableListOf<TenLocation>()

    @Before
    fun setUp() {
        UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // These are top-level plug-in state that outlives a test, so they are reset to keep
        // options or the channel flag from leaking between tests.
        systemOpt = null
        isCreateChannel = false
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The cast means any payload other than a TenLocation fails the test.
        onSetLocListenerByJs(callback { received.add(it as TenLocation) })
    }

    private fun callback(block: (Any?) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = block(args[0])
    }

    /**
     * Parsed with fastjson, so fields absent from the text stay null and the plug-in's defaulting
     * can be checked.
     */
    private fun opt(json: String) = com.alibaba.fastjson.JSON.parseObject(json, LocOptInitJSONObject::class.java)

    /**
     * second sets the fix's elapsed realtime, so a test controls the spacing an interval request
     * sees; with the default 0, two reports share one instant.
     */
    private fun report(lat: Double, lng: Double, second: Long = 0) {
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            elapsedRealtimeNanos = second * 1_000_000_000
        })
        // Deliveries run on the main looper, so it is idled before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertFix(loc: TenLocation, lat: Double, lng: Double) {
        assertTrue(loc.state)
        // locaton is the field's name as the type declares it.
        assertEquals(lat, loc.locaton!!.latitude!!.toDouble(), 1e-9)
        assertEquals(lng, loc.locaton!!.longitude!!.toDouble(), 1e-9)
    }

    @Test
    fun checksPermission() {
        assertFalse(isHavePermisionByJs(fine))
        shadowOf(app).grantPermissions(fine)
        assertTrue(isHavePermisionByJs(fine))
    }

    @Test
    fun requestsPermissionGrantedAndDenied() {
        val answers = mutableListOf<Any?>()
        requestPermisonByJs(fine, callback { answers.add(it) })
        // Idling runs the answer posted by the first request while permission is still denied, so
        // false comes first; the list must then read false, true.
        assertEquals(fine, shadowOf(UTSAndroid.uniActivity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).grantPermissions(fine)
        requestPermisonByJs(fine, callback { answers.add(it) })
        assertEquals(listOf<Any?>(false, true), answers)
    }

    @Test
    fun reportsGpsOnAndOff() {
        assertTrue(isProviderEnabledByJs())
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertFalse(isProviderEnabledByJs())
    }

    @Test
    fun opensLocationSettings() {
        openLocSettingByJs()
        val intent = shadowOf(app).nextStartedActivity
        // Both checks are exact, so an extra intent flag also fails.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, intent.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun startWithIntervalZeroGivesOneFix() {
        shadowOf(app).grantPermissions(fine)
        startByJs(opt("""{"key":"k"}"""))
        report(39.9087, 116.3975)
        // With no interval only one fix is taken, so this second report must not reach the
        // listener.
        report(31.2304, 121.4737)
        assertEquals(1, received.size)
        assertFix(received[0], 39.9087, 116.3975)
    }

    @Test
    fun continuousFixesUntilStop() {
        shadowOf(app).grantPermissions(fine)
        startByJs(opt("""{"key":"k","interval":1000}"""))
        report(39.9087, 116.3975)
        // This fix has the same elapsed time (0 s) as the one before, so a 1000 ms interval drops
        // it; the 1 s fix arrives and the 2 s fix after stop does not, leaving two.
        report(31.2304, 121.4737)
        report(22.5431, 114.0579, 1)
        stopByJs()
        report(30.5728, 104.0668, 2)
        assertEquals(2, received.size)
        assertFix(received[1], 22.5431, 114.0579)
    }

    @Test
    fun backgroundLocationShowsNotificationUntilStop() {
        shadowOf(app).grantPermissions(fine)
        startByJs(opt("""{"key":"k","backgroundLoc":true}"""))
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Looked up by the id under which the plug-in shows its background notification.
        val shown = shadowOf(notifications).getNotification(6234542)
        assertEquals("location", shadowOf(shown).contentTitle)
        assertEquals("正在后台定位", shadowOf(shown).contentText)
        assertEquals("location", notifications.getNotificationChannel(shown.channelId).name)
        // getIdentifier gives 0 when no drawable named icons exists, so the next check keeps a 0
        // on both sides from passing.
        val icon = app.resources.getIdentifier("icons", "drawable", app.packageName)
        assertNotEquals(0, icon)
        assertEquals(icon, shown.smallIcon.resId)
        stopByJs()
        // After stop no notification may remain.
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun initOptLocatesWithoutPermissionStep() {
        shadowOf(app).grantPermissions(fine)
        initOptByJs(opt("""{"key":"k"}"""))
        report(39.9087, 116.3975)
        assertFix(received.single(), 39.9087, 116.3975)
    }

    @Test
    fun startWithPermissionDeniedGivesFailedLocation() {
        // Without a grant the permission answer on idle is a denial, and the listener must get
        // exactly one failed TenLocation with no fix.
        startByJs(opt("""{"key":"k"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        report(39.9087, 116.3975)
        assertFalse(received.single().state)
        assertNull(received.single().locaton)
    }

    @Test
    fun failedFixReachesListenerAfterStartOnly() {
        shadowOf(app).grantPermissions(fine)
        // With GPS off the stubbed SDK answers at once with error 404 and "gps provider is off"
        // instead of listening.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        initOptByJs(opt("""{"key":"k"}"""))
        // initOpt must not pass that failure to the page listener; only start does.
        assertTrue(received.isEmpty())
        startByJs(opt("""{"key":"k"}"""))
        assertFalse(received.single().state)
        assertEquals(404, received.single().error)
        assertEquals("gps provider is off", received.single().reason)
    }

    @Test
    fun writesDefaultsBackIntoOptions() {
        shadowOf(app).grantPermissions(fine)
        startByJs(opt("""{"key":"k"}"""))
        systemOpt!!.run {
            // Options that leave fields out must come back filled: mode 0, GPS allowed, level 0,
            // interval 0, no background or BeiDou, no icon.
            assertEquals(listOf<Any?>(0, true, 0, 0, false, false, null),
                listOf(locationMode, allowGPS, requestLevel, interval, backgroundLoc, enableBeiDou, notificationIconName))
        }
        startByJs(opt("""{"key":"k","backgroundLoc":true}"""))
        systemOpt!!.run {
            assertEquals(listOf("icons", "location", "location", "正在后台定位"),
                listOf(notificationIconName, notificationChannel, notificationTitle, notificationMsg))
        }
    }

    @Test
    fun mapsOptionsOntoRequest() {
        shadowOf(app).grantPermissions(fine)
        // Each pair is an option value and the locMode the request must carry.
        for ((mode, locMode) in listOf(0 to 10, 1 to 11, 2 to 12)) {
            initOptByJs(opt("""{"key":"k","locationMode":$mode}"""))
            assertEquals(locMode, mLocationManager!!.request!!.locMode)
        }
        // Levels 0 and 1 pass through unchanged, while 2 and 3 must become 3 and 4.
        for ((level, requestLevel) in listOf(0 to 0, 1 to 1, 2 to 3, 3 to 4)) {
            initOptByJs(opt("""{"key":"k","requestLevel":$level}"""))
            assertEquals(requestLevel, mLocationManager!!.request!!.requestLevel)
        }
        // Without beidouType the request gets gnssSource 21; with beidouType 1 it gets 20.
        for ((type, gnssSource) in listOf("" to 21, ""","beidouType":1""" to 20)) {
            initOptByJs(opt("""{"key":"k","enableBeiDou":true,"beidouExtraKey":"bd"$type}"""))
            assertEquals(gnssSource, mLocationManager!!.request!!.gnssSource)
        }
        // The options object lives for the whole process, so the last extraKey set stays for later
        // tests.
        assertEquals("bd", TencentLocationManagerOptions.extraKey)
    }
}
