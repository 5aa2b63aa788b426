package com.elvovia.base.callback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegisterCallback {
	
	private String senderId;

	private GoogleCloudMessaging gcm;
	private Context context;

	private String regid;
	
	private boolean refresh;
	
	private WeakCallback callback;
	
	/**
	 * Gets the application version.
	 */
	private static Long getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			
			// The versionCode is stored with the id, so an app update makes the stored id
			// unusable.
			return (long) packageInfo.versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			// Thrown unchecked. getRegistrationId catches it and treats it as "no stored id".
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";



	public GcmRegisterCallback(Context context, String senderId, Object handler, String callback){
		this.context = context;
		this.senderId = senderId;
		this.callback = new WeakCallback(handler, callback, String.class);
	}
	
	public GcmRegisterCallback refresh(boolean refresh){
		this.refresh = refresh;
		return this;
	}
	
	public void async(){
		
		String regId = getRegistrationId(context);
		
		// The cached id is reused unless refresh(true) was set. In that case the handler is called
		// synchronously on the caller's thread.
		if(regId != null && !refresh){
			callback.callback(senderId, regId, new AjaxStatus());
		}
		else{
			registerBackground();
		}
		
	}
	
	private void registerBackground() {
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					AQUtility.debug("registering with gcm");
					
					regid = gcm.register(senderId);
					msg = "Device registered, registration id=" + regid;

					setRegistrationId(context, regid);
					
					// On this path the handler is invoked from the AsyncTask background thread,
					// not the UI thread.
					callback.callback(senderId, regid, new AjaxStatus());

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					
					// An IOException reaches the handler as a null id with status code 500.
					callback.callback(senderId, null, new AjaxStatus(500, ex.getMessage()));
				}
				
				return msg;
			}



		}.execute(null, null, null);
	}
	
	
	
	
	/**
	 * Stores the registration ID, the app versionCode and the registration
	 * expiration time in the preferences.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void setRegistrationId(Context context, String regId) {
		PrefUtility.put(PROPERTY_REG_ID, regId);
		
		PrefUtility.put(PROPERTY_APP_VERSION, getAppVersion(context));
		
		// Expiry is the current time plus one hour. After that, the next async() registers again.
		PrefUtility.put(PROPERTY_ON_SERVER_EXPIRATION_TIME,
				System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS);
		

	}
	
	/**
	 * 1000 * 3600 = 3,600,000 ms, one hour.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600;
	
	public static void clear(){
		// Removing only the id is enough. getRegistrationId returns null when the id is missing,
		// which forces a new registration.
		PrefUtility.put(PROPERTY_REG_ID, (String) null);
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or null if there is no valid stored
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		String registrationId = null;
		
		try{
			registrationId = PrefUtility.get(PROPERTY_REG_ID, null);
			if (registrationId == null) {
				return null;
			}
			
			// Check if app was updated; if so, the stored registration ID is
			// not used.
			long registeredVersion = PrefUtility.getLong(PROPERTY_APP_VERSION, 0);
			// A missing stored version reads as 0, so it never matches a real versionCode.
			long currentVersion = getAppVersion(context);
			
			if (registeredVersion != currentVersion || isRegistrationExpired()) {
				AQUtility.debug("push", "App version changed or registration expired.");
				return null;
			}
			
		}catch(Exception e){
			AQUtility.debug(e);
			return null;
		}
		
			
		return registrationId;
	}
	
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Checks if the registration has expired.
	 *
	 * @return true if the registration has expired.
	 */
	private boolean isRegistrationExpired() {
	    // A missing expiry reads as -1, so any current time is past it and the id counts as
	    // expired.
	    final long expirationTime = PrefUtility.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
	    return System.currentTimeMillis() > expirationTime;
	}
	

}
