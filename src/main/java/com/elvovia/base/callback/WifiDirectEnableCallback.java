/*
 * Enables Wi-Fi Direct and reports once, through a WeakCallback, a WifiP2pGroup on success or null
 * with code -1 on failure. When P2P is already on, async answers at once. Otherwise it registers a
 * state receiver, asks for P2P to be enabled, requests connection and peer info with this object
 * as listener, and schedules run() after the timeout. A listener answer with data stores a result
 * and posts run(), which delivers, and clean() then drops the receiver and pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Arrays;

public class WifiDirectEnableCallback implements Runnable, WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener {
		
	private Context context;		
	private WeakCallback callback;
	/**
	 * Null until a listener or the already-enabled path sets it; when run() fires, null means
	 * failure and any value means success.
	 */
	private WifiP2pGroup result;
	private int timeout;	
	private BroadcastReceiver br;
	private boolean completed;
	private AjaxStatus status;
	
	private WifiP2pManager wpm;
	private WifiP2pManager.Channel ch;
	
	public WifiDirectEnableCallback(Context context, WifiP2pManager wpm, WifiP2pManager.Channel ch, int timeout, Object handler, String callback){
		
		this.context = context;
		this.timeout = timeout;
		
		this.wpm = wpm;
		this.ch = ch;				
		this.callback = new WeakCallback(handler, callback, WifiP2pGroup.class);						
				    
	}
	
	public void async() {
		
		status = new AjaxStatus();
		
		// Here callback() runs inside async itself, so the handler is answered before async
		// returns and no receiver or timer is set up.
		if (WifiUtility.isP2pEnabled()) {										
			result = new WifiP2pGroup();			
			callback();
		} else {
			enableWifiDirect();		    		   
		    requestInfo();		    		    
		    // If no listener answer comes first, this post runs with result still null and reports
		    // "wifi enable failed".
		    AQUtility.postDelayed(this, timeout);		    
		}					
						
	}
			
	@Override
	public void run() {		
		callback();	
	}
	
	private void requestInfo(){
		wpm.requestConnectionInfo(ch, this);
		wpm.requestPeers(ch, this);
		AQUtility.debug("wifi direct requested");
	}
	
	/**
	 * Queues run() with zero delay instead of delivering inside the platform listener; several
	 * answers may queue several runs, and later ones meet the isCalled check in callback().
	 */
	private void callback(WifiP2pGroup config){
		result = config;
	    AQUtility.postDelayed(this, 0);
	    AQUtility.debug("post!");
	}
	
	private void callback(){
					
		if(!callback.isCalled()){			
			
			try {					
				
				if(result == null){					
					failure("wifi enable failed");		    				
				} else {
					success();
				}
							    		    
			
			} catch(Exception e){
				AQUtility.report(e);
			}			
		    
		}		
		
	}
	
	/**
	 * Nulling br makes a second clean() skip the unregister, and removePost drops the pending
	 * timeout run.
	 */
	private void clean(){
		
		if(br!= null){			
			WifiUtility.unregister(br);
			br = null;
		}
		
		AQUtility.removePost(this);
		
	}
	
	
	private void success(){
				
		status.done();

		AQUtility.debug("enabled took", status.getDuration());
		
		callback.callback("wifi", result, status);
		
		clean();
		
	}
	
	private void failure(String message){
		
		status.code(-1).message(message).done();
		
		callback.callback("wifi", null, status);
		
		clean();				
		
	}
			
	
	private void enableWifiDirect(){		 					
		// The receiver is registered before the enable request so the state change that follows is
		// not missed.
		setupWifiListen(); 
		WifiUtility.enableWifiDirect(context, wpm, ch);		
	}
	
	private void setupWifiListen(){

		br = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {		

				int wdState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				
				if(wdState == WifiP2pManager.WIFI_P2P_STATE_ENABLED){
					AQUtility.debug("p2p enabled");
					// Info is requested again here, since the request made in async may have gone
					// out before P2P was up.
					requestInfo();
				} else if(wdState != WifiP2pManager.WIFI_P2P_STATE_DISABLED){
					AQUtility.debug("p2p not enabled");
					// The disabled state, as the sticky broadcast gives it on registering, is where
					// enabling starts, so only the timeout ends that wait. Any other state, such as
					// -1 for a missing extra, ends it at once. Result is then usually null, so
					// failure is reported.
					callback();
				}	
				
			}
		};
		
		WifiUtility.register(br, Arrays.asList(new String[]{WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION}));
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		
		AQUtility.debug("onGroupInfoAvailable", group);
		
		if(group != null){
			callback(group);
		}
				
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
  
		AQUtility.debug("onPeersAvailable", peers);
		
		// An empty peer list is ignored; one or more devices count as success, with a new
		// WifiP2pGroup as the result.
		if(peers != null && peers.getDeviceList().size() > 0){			
			callback(new WifiP2pGroup());
		}
		
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		
		AQUtility.debug("onConnectionInfoAvailable", info);
		if(info != null){
			callback(new WifiP2pGroup());
		}
		
	}	
}
