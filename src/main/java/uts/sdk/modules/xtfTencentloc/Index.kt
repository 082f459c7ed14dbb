/*
 * Drives a location SDK from script. start checks or requests fine-location permission, then
 * initOpt fills defaults into the options, builds a request and registers the shared myListener
 * for either a single fix (interval 0) or repeating updates. Module-level state ties the calls
 * together: initOpt sets mLocationManager and stop uses it, onLocListener gets a failed location
 * when permission is denied, and isCreateChannel limits channel creation to once per process. Call
 * onSetLocListener before start so a denial is reported, and call stop only after initOpt has run.
 * The ByJs functions adapt UTSCallback and JSON options to these lambdas.
 */
package uts.sdk.modules.xtfTencentloc

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings

import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationManagerOptions
import com.tencent.map.geolocation.TencentLocationRequest

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

/**
 * buildNotification sets this after it first creates the channel and it is never reset, so channel
 * names passed on later calls are not applied.
 */
var isCreateChannel = false

// 定位对象
var mLocationManager: TencentLocationManager? = null



// OnLocListener回调
var onLocListener: OnLocListener? = null

// 设置初始化入参
var systemOpt: LocOptInit? = null
//验证权限
val isHavePermision = fun(pername: String): Boolean {
	// Uses the current uni activity; the !! throws if none is attached.
	return UTSAndroid.checkSystemPermissionGranted(UTSAndroid.uniActivity!!, _uA(
		pername))
}
val requestPermison = fun(pername: String, callback: (granted: Boolean) -> Unit){
	// An already granted permission calls back immediately without showing a prompt.
	if(isHavePermision(pername)){
		callback(true)
	}else{
		// The first lambda handles the granted outcome and reports true, the second reports false;
		// both ignore their arguments.
		UTSAndroid.requestSystemPermission(UTSAndroid.uniActivity!!,_uA(pername),{ _, _ ->
			callback(true)
		},{ _, _ ->
			callback(false)
		})
	}
}
// 定位监听器
var myListener = MyTencentLocationListener()

// 是否开启GPS定位定位
val isProviderEnabled = fun(): Boolean {
	// Only the GPS provider is checked, so enabled network location alone still yields false.
	val locationManager = UTSAndroid.getAppContext()!!.getSystemService(
		Context.LOCATION_SERVICE
	) as LocationManager
	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

// 打开系统GPS设置页面
val openLocSetting = fun() {
	val intent = Intent()
	intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
	// NEW_TASK is required because the activity is started from the application context rather
	// than from an activity.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	UTSAndroid.getAppContext()!!.startActivity(intent)
}

// OnLocListener回调
val onSetLocListener = fun(fn: (location: TenLocation) -> Unit) {
	// Replaces any earlier listener, so only the most recently registered function receives
	// results.
	onLocListener = MyOnLocListener(fn)
}


// 初始化 建议在首页执行
val start = fun(opt: LocOptInit) {
	// Stored before the permission check so the denial branch can test it.
	systemOpt = opt
	if(!isHavePermision(Manifest.permission.ACCESS_FINE_LOCATION)){
		requestPermison(Manifest.permission.ACCESS_FINE_LOCATION,fun(res:Boolean){
		    if(res){
				initOpt(opt)
			}else{
				if(systemOpt != null){
					// Reports a failed location, TenLocation(false), to the registered listener;
					// if none is registered, nothing is reported.
					onLocListener?.onRecvice(TenLocation(false))
				}
			}
		})
	}else{
		initOpt(opt)
	}
}

/**
 * Fills defaults into opt in place, so the caller's object shows them afterwards; each missing
 * field gets a fixed default before it is mapped into the SDK request.
 */
val initOpt = fun(opt: LocOptInit) {
	mLocationManager = TencentLocationManager.getInstance(UTSAndroid.getAppContext()!!)
	TencentLocationManager.setUserAgreePrivacy(true)
	val request = TencentLocationRequest.create()
	TencentLocationManagerOptions.setKey(opt.key)
	TencentLocationManagerOptions.setDebuggable(true)
	if (opt.locationMode == null) {
		opt.locationMode = 0
	}
	// 定位模式映射为 SDK 的模式值
	if (numberEquals(opt.locationMode, 0)) {
		request.setLocMode(10)
	} else if (numberEquals(opt.locationMode, 1)) {
		request.setLocMode(11)
	} else if (numberEquals(opt.locationMode, 2)) {
		request.setLocMode(12)
	}
	if (opt.allowGPS == null) {
		opt.allowGPS = true
	}
	request.setAllowGPS(opt.allowGPS!!)
	if (opt.requestLevel == null) {
		opt.requestLevel = 0
	}
	// 请求级别映射为 SDK 的级别值
	if (numberEquals(opt.requestLevel, 0)) {
		request.setRequestLevel(0)
	} else if (numberEquals(opt.requestLevel, 1)) {
		request.setRequestLevel(1)
	} else if (numberEquals(opt.requestLevel, 2)) {
		request.setRequestLevel(3)
	} else if (numberEquals(opt.requestLevel, 3)) {
		request.setRequestLevel(4)
	}
	if (opt.interval == null) {
		opt.interval = 0
	}
	// The Number is narrowed to Long, so an interval of 1500.7 becomes 1500.
	request.setInterval(opt.interval!!.toLong())
	if (opt.backgroundLoc == null) {
		opt.backgroundLoc = false
	}
	// Background location needs a notification, and each missing icon name or text gets a fixed
	// fallback before it is built.
	if (opt.backgroundLoc == true) {
		if (opt.notificationIconName == null) {
			opt.notificationIconName = "icons"
		}
		if(opt.notificationChannel == null){
			opt.notificationChannel = "location"
		}
		if(opt.notificationTitle == null){
			opt.notificationTitle = "location"
		}
		if(opt.notificationMsg == null){
			opt.notificationMsg = "正在后台定位"
		}
		mLocationManager!!.enableForegroundLocation(
			6234542,
			buildNotification(opt.notificationIconName!!, opt.notificationChannel!!,opt.notificationTitle!!,opt.notificationMsg!!)
		)
		
	}
	
	if(opt.enableBeiDou == null){
		opt.enableBeiDou = false
	}
	if(opt.enableBeiDou == true){
		// beidouExtraKey is required when enableBeiDou is true; a null key throws here.
		TencentLocationManagerOptions.setExtraKey(opt.beidouExtraKey!!)
		//默认是 单北斗
		if(opt.beidouType == null) {
			opt.beidouType = 0;
		}
		// beidouType 0 maps to GNSS source 21 and 1 maps to 20; other values set no source.
		if (numberEquals(opt.beidouType, 0)) {
			request.setGnssSource(21);
		} else if (numberEquals(opt.beidouType, 1)) {
			request.setGnssSource(20);
		}
	}
	console.log("initOpt",opt.interval)
	// myListener is a single shared instance, so stop can remove it by the same reference.
	mLocationManager?.addLocationListener(myListener)
	// Interval 0, which is also the default, asks for one fresh fix delivered on the main looper;
	// any other value starts repeating updates that continue until stop.
	if (numberEquals(opt.interval!!, 0)) {
		mLocationManager?.requestSingleFreshLocation(request, myListener, Looper.getMainLooper())
	}else{
		mLocationManager?.requestLocationUpdates(request,myListener);
	}
	console.log("initOpt1")
}

// 停止定位
val stop = fun() {
	// Detaches the shared listener; mLocationManager itself stays set.
	mLocationManager?.removeUpdates(myListener)
	mLocationManager?.disableForegroundLocation(true);
}

/**
 * Builds the foreground-location notification. On Android O and later it needs a channel, which is
 * created once, identified by the app's package name and shown under the channel argument as its
 * name.
 */
fun buildNotification(icon: String, channel: String,title:String,msg:String): Notification {
	val builder: Notification.Builder
	val notificationManager = UTSAndroid.getAppContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val channelId = UTSAndroid.getAppContext()!!.getPackageName()
		if(!isCreateChannel){
			val notificationChannel = NotificationChannel(channelId,
			  channel, NotificationManager.IMPORTANCE_DEFAULT)
			console.log(channelId,channel)
			notificationChannel.enableLights(true)
			notificationChannel.setLightColor(Color.BLUE)
			notificationChannel.setShowBadge(true)
			notificationManager.createNotificationChannel(notificationChannel)
			isCreateChannel = true
		}
		builder = Notification.Builder(UTSAndroid.getAppContext()!!,channelId)
	} else {
		builder = Notification.Builder(UTSAndroid.getAppContext()!!)
	}
	// Looks up the icon by name among drawables; getIdentifier returns 0 when no resource matches.
	val iconRes = UTSAndroid.getAppContext()!!.resources.getIdentifier(icon, "drawable", UTSAndroid.getAppContext()!!.packageName) // 按名称获取图标资源
	builder.setSmallIcon(iconRes)
	  .setContentTitle(title)
	  .setContentText(msg)
	  .setLargeIcon(BitmapFactory.decodeResource(UTSAndroid.getAppContext()!!.getResources(), iconRes))
	  .setWhen(System.currentTimeMillis())
	return builder.build()
}



fun isHavePermisionByJs(pername:String):Boolean{
	return isHavePermision(pername);
}
/**
 * Caches the adapter lambda in fnJS so repeated calls with the same callback reuse one function.
 */
fun requestPermisonByJs(pername:String,callback:UTSCallback){
	if(callback.fnJS == null){
		callback.fnJS = fun(granted:Boolean){
			callback.invoke(granted);
		}
	}
	requestPermison(pername,callback.fnJS as (granted: Boolean) -> Unit)
}
fun isProviderEnabledByJs():Boolean{
	return isProviderEnabled();
}
fun openLocSettingByJs(){
	openLocSetting();
}
/**
 * Uses the same caching as requestPermisonByJs, wrapping the script callback as the location
 * listener.
 */
fun onSetLocListenerByJs(callback:UTSCallback){
	if(callback.fnJS == null){
		callback.fnJS = fun(location:TenLocation){
			callback.invoke(location);
		}
	}
	onSetLocListener(callback.fnJS as (loc: TenLocation) -> Unit);
}
fun startByJs(opt:LocOptInitJSONObject){
	// Arguments are positional, so their order must match the LocOptInit constructor.
	start(LocOptInit(opt.key,opt.locationMode,opt.allowGPS,opt.allowDirection,opt.indoorLocationMode,opt.gpsFirst,opt.gpsTimeOut,opt.interval,
		opt.backgroundLoc,opt.notificationIconName,opt.notificationChannel,opt.notificationTitle,opt.notificationMsg,opt.enableBeiDou,opt.beidouExtraKey,opt.beidouType,
	opt.requestLevel
	));
}
fun initOptByJs(opt:LocOptInitJSONObject){
	// Skips start's permission check and goes straight to configuring the request.
	initOpt(LocOptInit(opt.key,opt.locationMode,opt.allowGPS,opt.allowDirection,opt.indoorLocationMode,opt.gpsFirst,opt.gpsTimeOut,opt.interval,
		opt.backgroundLoc,opt.notificationIconName,opt.notificationChannel,opt.notificationTitle,opt.notificationMsg,opt.enableBeiDou,opt.beidouExtraKey,opt.beidouType,
	opt.requestLevel
	));
}
fun stopByJs(){
	stop();
}

/**
 * OnLocListener回调对象
 */
class MyOnLocListener(private val callback: (location: TenLocation) -> Unit) : OnLocListener {
	/**
	 * Forwards each location to the wrapped lambda unchanged.
	 */
	override fun onRecvice(loc: TenLocation): Unit {
		callback(loc)
	}
}
