/*
 * Joins the Wi-Fi network with a given SSID and password and reports once, through a WeakCallback,
 * its WifiConfiguration or null with code -1. async fails at once when Wi-Fi is off or no profile
 * can be made, and succeeds at once when already connected to that SSID. Otherwise it enables the
 * profile, registers a receiver and schedules run() after the timeout. A receiver event that
 * confirms the SSID stores the result and posts run(), which delivers and removes the receiver and
 * pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

public class WifiJoinCallback implements Runnable {
	
	private Context context;		
	private WeakCallback callback;
	private WifiConfiguration result;
	private String ssid;
	private String password;
	private int timeout;	
	private BroadcastReceiver br;
	private AjaxStatus status;
	
	public WifiJoinCallback(Context context, String ssid, String password, int timeout, Object handler, String callback) {
		
		this.context = context;		
		this.ssid = ssid;
		this.password = password;
		this.callback = new WeakCallback(handler, callback, WifiConfiguration.class);		
		this.timeout = timeout;
		
	}
	
	public void async() {
		
		status = new AjaxStatus();
		
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if(!wifi.isWifiEnabled()){
			 // Early failures and the already-connected success deliver directly, before any
			 // receiver or timer exists, so nothing needs cleaning up.
			 failure("wifi not enabled");
		}  else {
			
			
			WifiConfiguration net = WifiUtility.getAndMakeConfigBySsid(wifi, ssid, password);
			
			if(net == null){
				failure("cannot save profile");
			} else if(WifiUtility.isConnectedMatchSSID(wifi, ssid)) {
				result = net;
				success();
			} else {
				
								
				AQUtility.debug("net profile id", net.networkId);
				
				// Passing true asks the platform to connect to this network; the return value is
				// only logged, and the outcome is judged from later broadcasts.
				boolean enableResult = wifi.enableNetwork(net.networkId, true);
				
				AQUtility.debug("enabling old profile", enableResult);
								
				setupWifiListen();
			
				AQUtility.postDelayed(this, timeout);			
			
			}
			
					
		}						
						
	}		
		
	
	@Override
	public void run() {		
		callback();	
	}
	
	private void callback(){
					
		AQUtility.debug("join cb", result);
		
		// Reached from the zero-delay post after a confirmed connection or from the timeout; in
		// the timeout case result is null and the failure message is "scan error".
		if(!callback.isCalled()){			
			
			try {										
				if(result == null){					
					failure("scan error");
				} else {
					success();
				}				    		    					
			} catch(Exception e){
				AQUtility.report(e);
			}			
					    		    
		    if(br!=null){
				WifiUtility.unregister(br);
				br = null;
			}
		    
		    AQUtility.removePost(this);
		    
		}		
		
	}
		
	
	private void success(){
				
		status.done();

		AQUtility.debug("join took", status.getDuration());
		
		callback.callback("wifi", result, status);
		
	}
	
	private void failure(String message){
		
		status.code(-1).message(message).done();
		
		callback.callback("wifi", null, status);
				
		
	}
		
	
	private static WifiConfiguration createConfig(String ssid, String password){
		
		WifiConfiguration wc = new WifiConfiguration();		
		
		wc.SSID = quote(ssid);
		wc.preSharedKey = quote(password);		
		
		wc.status = WifiConfiguration.Status.ENABLED;
		
		return wc;
		
	}
	
	
	private static String quote(String str){		
		return "\"" + str + "\"";		
	}
	
			
	
	private void setupWifiListen(){

		br = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {		

				String action = intent.getAction();
				
				AQUtility.debug("action", action);
				
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				String stateString;
				
				switch(state){
				
					case WifiManager.WIFI_STATE_DISABLED:
						stateString = "it is disabled";
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						stateString = "it is switching off";
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						stateString = "it is enabled";	
											
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						stateString = "wifi is getting enabled";						
						break;
					default:
						stateString = "not working properly";						
						break;
				
				}
								
				
				AQUtility.debug("state" , state + ":" + stateString);
				
				// Every event the receiver gets leads to this check; the state switch above only
				// feeds the log.
				WifiConfiguration wc = WifiUtility.isConfirmedConnected(context, ssid);
								
				if(wc != null){					
								
					AQUtility.debug("connected!" + wc.SSID);									
					
					success(wc);
					
				}				
						
			}
		};
		
		WifiUtility.register(br);
	}
		
	/**
	 * Unlike success(), this does not deliver; it stores the configuration and queues run() with
	 * zero delay, and repeated events may queue several runs that then meet the isCalled check.
	 */
	private void success(WifiConfiguration config){
		
		result = config;
		
		AQUtility.postDelayed(this, 0);
		
	}
	


}
