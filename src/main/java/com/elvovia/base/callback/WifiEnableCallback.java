/*
 * Turns Wi-Fi on and reports once, through a WeakCallback, the current WifiConfiguration or null
 * with code -1. When Wi-Fi is already on, async answers through a zero-delay post. Otherwise it
 * registers a receiver, asks the WifiManager to enable Wi-Fi and schedules run() after the
 * timeout. The receiver posts a result once Wi-Fi reports enabled, and run() delivers, then
 * removes the receiver and pending posts.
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

public class WifiEnableCallback implements Runnable {
	
	private Context context;		
	private WeakCallback callback;
	private WifiConfiguration result;
	private int timeout;	
	private BroadcastReceiver br;
	/**
	 * Set on the first entry to callback(); it alone keeps later runs from delivering again.
	 */
	private boolean completed;
	private AjaxStatus status;
	
	public WifiEnableCallback(Context context, int timeout, Object handler, String callback){
		
		this.context = context;
		this.timeout = timeout;		
				
		this.callback = new WeakCallback(handler, callback, WifiConfiguration.class);
				    
	}
	
	public void async() {
		
		status = new AjaxStatus();
		
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		WifiConfiguration wc = null;
		
		if(wifi.isWifiEnabled()){
			
			wc = WifiUtility.getCurrent(wifi);
			
			// Enabled but with no current network, a blank configuration with networkId -1 is used
			// so the caller still gets a non-null success.
			if(wc == null){
				wc = new WifiConfiguration();
				wc.networkId = -1;					 						
			} 
			
		}
		
		if(wc != null){
			callback(wc);
		} else {
			enableWifi(wifi);
			AQUtility.postDelayed(this, timeout);
		}					
						
	}
	
	
	@Override
	public void run() {		
		callback();	
	}
	
	/**
	 * Only stores and queues; the receiver may fire several times, each queuing a run, and the
	 * completed flag lets just the first deliver.
	 */
	private void callback(WifiConfiguration config){
		result = config;
	    AQUtility.postDelayed(this, 0);	    
	}
	
	private void callback(){
					
		if(!completed){			
			
			completed = true;
			
			try {					
				
				if(result == null){					
					failure("wifi enable failed");		    				
				} else {
					success();
				}
							    		    
			
			} catch(Exception e){
				AQUtility.report(e);
			}			
					    		    
		    // Cleanup follows delivery here and still runs when delivery threw, since the
		    // exception is caught above.
		    if(br!=null){
				WifiUtility.unregister(br);
				br = null;
			}
		    
		    AQUtility.removePost(this);
		    
		}		
		
	}
	
	
	private void success(){
				
		status.done();

		AQUtility.debug("enabled took", status.getDuration());
		
		callback.callback("wifi", result, status);
		
	}
	
	private void failure(String message){
		
		status.code(-1).message(message).done();
		
		callback.callback("wifi", null, status);
				
		
	}
			
	
	private void enableWifi(WifiManager wifi){
		
		 		
		setupWifiListen();
		wifi.setWifiEnabled(true);
		
	}
	
	
			
	
	private void setupWifiListen(){

		br = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {		

				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				String stateString = "";
				
				WifiConfiguration wc = null;
				
				switch(state){
				
					case WifiManager.WIFI_STATE_DISABLED:
						stateString = "it is disabled";
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						stateString = "it is switching off";
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						stateString = "it is enabled";	
						AQUtility.debug("current", wc);
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						stateString = "wifi is getting enabled";						
						break;
					default:
						stateString = "not working properly";						
						break;
				
				}
				
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				
				AQUtility.debug("wifi state", stateString);
								
				// The decision rests on isWifiEnabled, not on the broadcast state, which is only
				// logged.
				boolean enabled = wifi.isWifiEnabled();
				
				AQUtility.debug("enabled?", enabled);
				
				if(enabled){
					
					wc = WifiUtility.getCurrent(wifi);
					
					if(wc == null){
						wc = new WifiConfiguration();
						wc.networkId = -1;
					}
										
					// Profiles are disabled only on this path; when Wi-Fi was already on, async
					// leaves them as they are.
					WifiUtility.disableAllProfiles(wifi);
					
					callback(wc);
					
				}
				
			}
		};
		
		WifiUtility.register(br);
	}
	
}
