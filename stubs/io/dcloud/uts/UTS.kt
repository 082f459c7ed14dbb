/*
 * Stand-in for io.dcloud.uts, the host app framework's runtime API, which no registry serves.
 * It holds only the members that this plug-in calls, done with Android's own APIs and fastjson.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

/** Base class of the framework's typed objects. */
open class UTSObject

/** Base class of the framework's JSON-shaped objects. */
open class UTSJSONObject

/** Marks a field that the framework keeps non-null in JSON. */
annotation class JsonNotNull

/** A function of page script handed to native code; the host implements invoke. */
abstract class UTSCallback {
    /** Native code may keep the function that wraps this callback here. */
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

object UTSAndroid {
    /** The host's current Activity, set by the host. */
    var uniActivity: Activity? = null

    fun getAppContext(): Context? = uniActivity?.applicationContext

    fun checkSystemPermissionGranted(activity: Activity, permissions: List<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks Android for the permissions and answers on the main looper with the state Android holds
     * then: success when all are granted, failure otherwise, each with the granted ones.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: List<String>,
        success: (allGranted: Boolean, granted: List<String>) -> Unit,
        failure: (allGranted: Boolean, granted: List<String>) -> Unit
    ) {
        activity.requestPermissions(permissions.toTypedArray(), 0)
        // This stub answers on the next main-looper turn from the state already held, without
        // waiting for the user's reply; the framework calls back after Android returns the user's
        // answer.
        Handler(Looper.getMainLooper()).post {
            val granted = permissions.filter { checkSystemPermissionGranted(activity, listOf(it)) }
            if (granted.size == permissions.size) success(true, granted) else failure(false, granted)
        }
    }
}

/** The framework's array literal. */
fun <T> _uA(vararg items: T): MutableList<T> = mutableListOf(*items)

fun numberEquals(a: Any?, b: Any?): Boolean =
    a is Number && b is Number && a.toDouble() == b.toDouble()

object UTSNumber {
    fun from(value: Number): Number = value
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

object JSON {
    inline fun <reified T> parseType(text: String): T? =
        com.alibaba.fastjson.JSON.parseObject(text, T::class.java)
}
