/*
 * Configures AQuery at start-up, reports exceptions to BugSense and a backend status endpoint, and
 * registers the device for push through GCM or a channel connection. onCreate sets AQuery's
 * context and limits and installs a default uncaught-exception handler that calls report and then
 * the previous handler. GCM runs registerPush, then GcmRegisterCallback naming regGcmCb, then
 * ajaxDeviceRegister. The channel path runs registerChannel, then ajaxDeviceChannelRegister, then
 * channelRegisterCb, which opens a ChannelAPI whose events come back through the listener methods.
 * Static state (the BugSense key and the active activity name) is shared by the static helpers,
 * and many protected hooks return defaults for subclasses to override.
 */
package com.elvovia.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.elvovia.base.callback.GcmRegisterCallback;
import com.elvovia.channel.ChannelAPI;
import com.elvovia.util.PrefUtility;
import com.androidquery.AQuery;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * this subclass of Application class is useful to handle/do any elvovia initialization tasks like push registering, setting error handlers etc
 */
public class MainApplication extends Application implements Thread.UncaughtExceptionHandler,
		ChannelAPI.ChannelAPIEventListener {

	public static final String MOBILE_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533";

	/**
	 * Holds the preallocated array only while preallocate runs.
	 */
	private static byte[] temp;
	
	/**
	 * Class name of the last registered activity; null means none is registered.
	 */
	private static String activeName;

	/**
	 * Set in onCreate from getBugSenseId; while null, reportBugSense only writes to the debug log.
	 */
	private static String BUGSENSE_API_KEY = null;
	
	/**
	 * Current channel connection; set to null on close or error so checkChannelConnection
	 * registers again.
	 */
	private ChannelAPI channel;

	@Override
	public void onCreate() {

		// Must come first: getContext, used by the static reporting methods, reads the context
		// back from AQUtility.
		AQUtility.setContext(this);

		if (PrefUtility.isTestDevice()) {
			AQUtility.setDebug(true);
		}
		
		BUGSENSE_API_KEY = getBugSenseId();
		
		// Replaces the default uncaught handler. Uncaught throwables go to report(), then on to the
		// earlier handler.
		installReporter(getApplicationContext());
		
		
		AQUtility.setExceptionHandler(this);
		AQUtility.setCacheDir(null);

		// Caps AQuery at 8 concurrent network requests, then sets bitmap memory-cache entry counts
		// and pixel thresholds.
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(100);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(250000);
		BitmapAjaxCallback.setSmallPixel(10000);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);

		if (isStrict()) {
			strict();
		}

		super.onCreate();

		if (isPrelocateMemory()) {
			preallocate(getApplicationContext());
		}
	}
	
	protected boolean isPrelocateMemory() {
		return false;
	}

	protected boolean isStrict() {
		return false;
	}
	
	/**
	 * Any non-null id turns on BugSense reporting; a subclass returning null keeps reports to the
	 * debug log.
	 */
	protected String getBugSenseId(){
		return "YOUR_BUGSENSE_API_KEY";
	}

	private void strict() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}

	public void report(Throwable t) {
		AQUtility.debug("check report exception");

		reportBugSense(t);
		if (shouldReportElvovia()) {
			reportElvoviaException(t);
		}
	}
	
	public boolean shouldReportElvovia(){
		return true;
	}


	/**
	 * Posts the full stack trace and device id as an EXCEPTION status. The reply callback is
	 * looked up by name on the context, which is this application as set in onCreate.
	 */
	public static void reportElvoviaException(Throwable t) {

		String url = "http://backend.example/api/status";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceId", PrefUtility.getDeviceId());

		String trace = Log.getStackTraceString(t);
		params.put("status", "EXCEPTION");
		params.put("exception", trace);

		AQuery aq = new AQuery(getContext());
		aq.ajax(url, params, JSONObject.class, getContext(), "statusUpdateCb");
	}

	public void statusUpdateCb(String url, JSONObject jo, AjaxStatus status) {
		AQUtility.debug("statusUpdateCb", jo);
	}

	public static void reportBugSense(Throwable t) {
		AQUtility.debug("check report exception");
		
		if(BUGSENSE_API_KEY == null){
			AQUtility.debug(t);
			return;
		}
		
		// Reports are sent only on live builds or test devices.
		if (PrefUtility.isLive() || PrefUtility.isTestDevice()) {

			try {

				Exception e;
				
				// BugSense takes an Exception, so an Error is wrapped in an IllegalStateException
				// that copies its message and stack trace but not the cause.
				if(t instanceof Exception){
					e = (Exception) t;
				}
				else{
					e = new IllegalStateException(t.getMessage());
					e.setStackTrace(t.getStackTrace());
				}
				
				// A session is opened and closed around each single report.
				BugSenseHandler.initAndStartSession(getContext(),
						BUGSENSE_API_KEY);
				BugSenseHandler.sendException(e);
				BugSenseHandler.closeSession(getContext());

				AQUtility.debug("bug sense sending exception");
				AQUtility.debug(e);

			} catch (Exception ex) {
				AQUtility.debug(ex);
			}
		}
	}

	public static Context getContext() {
		return AQUtility.getContext();
	}

	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
	}

	public static String get(int id) {
		return getContext().getString(id);
	}

	/**
	 * isActive only checks that some activity registered and has not called unregisterActive; it
	 * does not check which one.
	 */
	public static void registerActiveActivity(Activity act) {
		activeName = act.getClass().getName();
	}

	public static boolean isActive() {
		AQUtility.debug("check active", activeName);
		return activeName != null;
	}

	public void handlePushMessage(Context context, Bundle bundle) {
		AQUtility.debug("handle push message");
	}

	public void handleHttpMessage(HttpRequest request,
			Map<String, String> message, HttpResponse response,
			HttpContext context) {
		AQUtility.debug("handle http message");
	}

	/**
	 * Looks the service class up by name; if it is absent this returns null and the start and stop
	 * methods do nothing.
	 */
	private Class getServiceClass() {
		Class cls = null;

		try {
			cls = Class.forName("com.elvovia.server.HTTPService");
		} catch (ClassNotFoundException e) {
			AQUtility.debug(e);
		}

		return cls;
	}

	protected void startHttpService() {

		Class cls = getServiceClass();
		if (cls == null) {
			return;
		}
		Intent intent = new Intent(this, cls);

		this.startService(intent);

	}

	protected void stopHttpService() {
		Class cls = getServiceClass();
		if (cls == null) {
			return;
		}
		Intent intent = new Intent(this, cls);

		this.stopService(intent);
	}

	public static void unregisterActive() {
		activeName = null;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		report(t);
	}

	private void installReporter(Context appContext) {
		try {
			// AQUtility reports caught exceptions to this as well, so only the default handler
			// passes them on.
			final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
			// prior is captured before the replacement, so report runs first and the earlier
			// handler still runs after it; if there was none, nothing more runs.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable t) {
					MainApplication.this.uncaughtException(thread, t);
					if (prior != null) {
						prior.uncaughtException(thread, t);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used heap is total minus free heap of this runtime; -1 if reading it fails.
	 */
	private static long getUsedMemorySize() {
		long usedSize = -1;
	    try {
	    	Runtime runtime = Runtime.getRuntime();
	        long freeSize = runtime.freeMemory();
	        long totalSize = runtime.totalMemory();
	        usedSize = totalSize - freeSize;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return usedSize;
	}
	
	/**
	 * Example: a memory class of 64 gives max 67108864. With 20000000 used, avail is 47108864,
	 * which passes the 10000000 floor, and a quarter, 11777216 bytes, is allocated. The finally
	 * block drops the array on every path.
	 */
	private static void preallocate(Context context) {
		
		try {
			
			long used = getUsedMemorySize();
			
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClass = am.getMemoryClass();
			long max = memoryClass * 1024 * 1024;
			
			AQUtility.debug("used", used);
			AQUtility.debug("max", max);
			
			long avail = max - used;
			AQUtility.debug("avail", avail);
			
			//not enough
			if(avail < 10000000){
				return;
			}
			
			int pre = (int)avail / 4;
			
			temp = new byte[pre];
			AQUtility.debug("prealloced", pre);
			
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			temp = null;
		}

	}

	public void registerPush(){
		registerPush(false);
	}
	
	/**
	 * With no GCM sender id nothing is registered; refresh is handed to the callback.
	 */
	public void registerPush(boolean refresh) {

		AQUtility.debug("regisiter push");
		String gcmId = getGcmSenderId();

		if (gcmId != null) {

			GcmRegisterCallback cb = new GcmRegisterCallback(this,
					gcmId, this, "regGcmCb").refresh(refresh);
			cb.async();

		}
	}
	
	public void registerChannel(){
		String curl = getChannelUrl();
		if(curl != null){
			ajaxDeviceChannelRegister(getChannelGroupId());
		}
	}
	
	protected String getChannelGroupId(){
		return null;
	}
	
	/**
	 * With no channel, or one last connected over an hour ago, a fresh registration gets a new
	 * token; otherwise the existing channel reconnects.
	 */
	public void checkChannelConnection(){
		if(channel == null){
			registerChannel();
		}
		else{
			// re-register when the last connection is older than an hour
			if(System.currentTimeMillis() - channel.getLastConnect() > 3600000L){
				registerChannel();
			}
			else{
				channel.connect();
			}
		}
	}

	protected String getGcmSenderId(){
		return null;
	}
	
	protected String getChannelUrl(){
		return null;
	}

	public void regGcmCb(final String url, String regId, AjaxStatus status) {
		AQUtility.debug("regCb", regId);
		// A failed registration gives no id, and nothing is registered.
		if (regId != null) {
			// ajaxDeviceRegister does not read its group argument; the group sent is the device
			// id.
			ajaxDeviceRegister("", regId);
		}
	}

	public static String getAppId() {
		return getContext().getApplicationInfo().packageName;
	}
	
	protected String getPushRegisterUrl(){
		return "https://backend.example";
	}
	
	protected Map<String, Object> getDeviceRegisterParams(){
		return new HashMap<String, Object>();
	}
	
	protected AccountHandle getPushRegisterAuth(){
		return null;
	}

	private void ajaxDeviceRegister(String groupId, String regId) {

		String host = getPushRegisterUrl();
		String url = host + "/api/push/register";

		String deviceId = PrefUtility.getDeviceId();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceId", deviceId);
		params.put("app", getAppId());
		params.put("method", "gcm");
		params.put("token", regId);
		params.put("user", deviceId);
		params.put("group", deviceId);
		
		// Added last, so subclass entries replace the defaults with the same key.
		params.putAll(getDeviceRegisterParams());

		AQuery aq = new AQuery(getApplicationContext());
		AccountHandle auth = getPushRegisterAuth();
		aq.auth(auth).ajax(url, params, JSONObject.class, this, "gcmRegisterCb");
	}
	
	private void ajaxDeviceChannelRegister(String groupId) {

		String host = "https://backend.example";
		String url = host + "/api/push/register";

		String deviceId = PrefUtility.getDeviceId();
		// The group falls back to the device id when no group id is given.
		String group = groupId == null ? deviceId : groupId;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceId", deviceId);
		params.put("app", getAppId());
		params.put("method", "channel");
		params.put("user", deviceId);
		params.put("group", group);

		AQUtility.debug("channel reg params", params);
		
		AQuery aq = new AQuery(getApplicationContext());
		aq.ajax(url, params, JSONObject.class, this, "channelRegisterCb");
	}

	public void gcmRegisterCb(String url, JSONObject jo, AjaxStatus status){
		AQUtility.debug("gcmRegisterCb", jo);
	}
	
	protected String getProxy(){
		return null;
	}
	
	protected int getProxyPort(){
		return 0;
	}
	
	public void channelRegisterCb(String url, JSONObject jo, AjaxStatus status){
		AQUtility.debug("channelRegisterCb", jo);
		
		// Acts only on a reply with a token: any open channel is closed before a new one connects.
		// The channel URL fills both URL arguments, and the port becomes text, so the default is
		// sent as "0".
		if(jo != null && jo.has("token")){
			String token = jo.optString("token");
			
			String proxyHost = getProxy();
			int proxyPort = getProxyPort();
			
			String curl = getChannelUrl();
			if(channel != null){
				channel.close();
			}
			channel = new ChannelAPI(this, curl, curl, token, this, proxyHost, proxyPort+"");
			channel.connect();
		}
	}

	@Override
	public void onChannelAPIOpen() {
		AQUtility.debug("onChannelAPIOpen");
		
	}

	@Override
	public void onChannelAPIClosed() {
		AQUtility.debug("onChannelAPIClosed");
		// Clearing the channel makes the next checkChannelConnection register again;
		// onChannelAPIError does the same.
		channel = null;
	}

	@Override
	public void onChannelAPIUpdateEvent(String message) {
		AQUtility.debug("onChannelAPIUpdateEvent", message);
		
		// The message text reaches handlePushMessage under the key "message".
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		
		handlePushMessage(getApplicationContext(), bundle);
	}

	@Override
	public void onChannelAPIError(String code, String description) {
		AQUtility.debug("onChannelAPIError", code+":"+description);
		channel = null;
	}
}
