/*
 * Connects to one Wi-Fi Direct device and reports once, through a WeakCallback, the WifiP2pInfo of
 * the connection or null with code -1. async registers a receiver for connection changes, calls
 * connect with the device address and schedules run() after the timeout. Each broadcast requests
 * connection info, and info with a group owner address is stored and posted to run(). run()
 * delivers, and clean() then removes the receiver and pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Arrays;

public class WifiDirectJoinCallback implements Runnable, WifiP2pManager.ConnectionInfoListener {
		
	private Context context;		
	private WeakCallback callback;
	private WifiP2pInfo result;
	private int timeout;
	private BroadcastReceiver br;
	private AjaxStatus status;
	
	private WifiP2pDevice device;
	
	private WifiP2pManager wpm;
	private WifiP2pManager.Channel ch;
	
	public WifiDirectJoinCallback(Context context, WifiP2pManager wpm, WifiP2pManager.Channel ch, WifiP2pDevice device, int timeout, Object handler, String method) {
		
		this.context = context;		
		this.callback = new WeakCallback(handler, method, WifiP2pInfo.class);		
		this.wpm = wpm;
		this.ch = ch;
		this.device = device;
		this.timeout = timeout;
		
	}
	
	public void async() {
		
		status = new AjaxStatus();
		
		if (!WifiUtility.isP2pEnabled()) {
			// With P2P off the message goes through callback() with result still null, so failure
			// carries "p2p not enabled" and nothing is registered.
			callback("p2p not enabled");			
		} else {
			
			register();
			
			
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = device.deviceAddress;
			
			AQUtility.debug("p2p config for connect", config);
			
			wpm.connect(ch, config, new WifiP2pManager.ActionListener() {
				
				@Override
				public void onSuccess() {
					
					AQUtility.debug("join onSuccess");
					
				}
				
				@Override
				public void onFailure(int reason) {
					// A refused connect only logs; the wait still ends through a later connection
					// broadcast or through the timeout as "join timeout".
					AQUtility.debug("connect failure", reason);
					WifiUtility.dumpWifiConnectError(reason);
				}
			});
			
			AQUtility.postDelayed(this, timeout);						
			
		}		
		
	}	

		
	private void register(){
		
		// Calling async again before clean() has run would register a second receiver, so it
		// throws instead.
		if(br != null) throw new IllegalStateException();		
		
		br = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				wpm.requestConnectionInfo(ch, WifiDirectJoinCallback.this);
			}			
		};
		
		WifiUtility.register(br, Arrays.asList(new String[]{WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION}));
		
	}	
	
	@Override
	public void run() {		
		callback();
	}
	
	private void callback(){
		callback(null);
	}
	
	/**
	 * A null message means the call came from run(), so a missing result is reported as "join
	 * timeout".
	 */
	private void callback(String message){
					
		if(!callback.isCalled()){			
			
			try {										
				if(result == null){					
					failure(message == null ? "join timeout" : message);
				} else {					
					success();
				}				    		    					
			} catch(Exception e){
				AQUtility.report(e);
			}			
		    
		}		
		
	}
	
	private void clean(){
		
		if(br != null){			
			WifiUtility.unregister(br);
			br = null;
		}
		
		AQUtility.removePost(this);
		
	}
	
	private void success(){
				
		status.done();

		AQUtility.debug("scan took", status.getDuration());
		
		callback.callback("wifi", result, status);
		
		clean();
		
	}
	
	private void failure(String message){
		
		status.code(-1).message(message).done();
		
		callback.callback("wifi", null, status);
		
		clean();
				
	}	

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
	
		AQUtility.debug("onConnectionInfoAvailable", info);
		// Info without a group owner address is treated as not yet connected, and the wait goes
		// on.
		if(info != null && info.groupOwnerAddress != null){			
			result = info;
			AQUtility.post(this);
		} else {
			AQUtility.debug("no info returned", info);
		}
		
		
	}

}
