/*
 * Runs Wi-Fi Direct peer discovery and reports once, through a WeakCallback, the peer list as soon
 * as it holds a device whose name equals deviceId, or null with code -1. async registers a
 * receiver for peer changes, starts discovery and schedules run() after the timeout. Each peers
 * broadcast requests the list; a list holding the wanted device is stored and posted to run(),
 * which delivers, and clean() then removes the receiver and pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Arrays;

public class WifiDirectScanCallback implements Runnable, WifiP2pManager.PeerListListener {
	
	private Context context;		
	private WeakCallback callback;
	private WifiP2pDeviceList result;	
	private int timeout;
	private BroadcastReceiver br;
	private AjaxStatus status;	
	
	private WifiP2pManager wpm;
	private WifiP2pManager.Channel ch;
	
	private String deviceId;
	
	public WifiDirectScanCallback(Context context, WifiP2pManager wpm, WifiP2pManager.Channel ch, String deviceId, int timeout, Object handler, String method) {
		
		this.context = context;		
		this.callback = new WeakCallback(handler, method, WifiP2pDeviceList.class);		
		this.wpm = wpm;
		this.ch = ch;
		this.timeout = timeout;
		this.deviceId = deviceId;
	}
	
	public void async() {
		
		status = new AjaxStatus();
		
		if (!WifiUtility.isP2pEnabled()) {
			callback("p2p not enabled");			
		} else {
			register();				
			// Discovery outcomes only log; a failed start shows up only as no matching list before
			// the timeout.
			wpm.discoverPeers(ch, new WifiP2pManager.ActionListener() {							
				@Override
				public void onSuccess() {
					AQUtility.debug("scan onSuccess");
				}
				
				@Override
				public void onFailure(int reason) {
					AQUtility.debug("scan onFailure", reason);
				}
			});							
			AQUtility.postDelayed(this, timeout);												
		}		
		
	}	

		
	private void register(){
		
		// A second async before clean() would leave two receivers, so it throws.
		if(br != null) throw new IllegalStateException();		
		
		br = new BroadcastReceiver(){
			
			@Override
			public void onReceive(Context context, Intent intent) {					
				requestPeers();
			}			
		};
		
		WifiUtility.register(br, Arrays.asList(new String[]{WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION}));
		
	}	
	
	private void requestPeers(){
		AQUtility.debug("scan request peers");
		wpm.requestPeers(ch, this);
	}
	
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
						
		WifiP2pDevice device = findDevice(peers, deviceId);
	
		if(device != null){
			// The whole list is delivered, not just the match: peers A and B with deviceId "B"
			// give a result holding both.
			result = peers;
			AQUtility.post(this);	
		}
				
	}
	
	private WifiP2pDevice findDevice(WifiP2pDeviceList pdl, String deviceId){
		
		if(pdl != null){
			
			// Matching is by deviceName, not address; the first device with an equal name is
			// returned, and deviceId must be non-null since equals is called on it.
			for(WifiP2pDevice d: pdl.getDeviceList()){												
				if(deviceId.equals(d.deviceName)){
					return d;
				}				
			}
			
		}
		
		return null;
		
	}	
	
	

	@Override
	public void run() {		
		callback();
	}
	
	private void callback(){
		callback(null);
	}
	
	private void callback(String message){
					
		if(!callback.isCalled()){					
			
			try {										
				if(result == null){					
					// Reached from run() with message null, so a list never matched becomes "scan
					// timeout".
					failure(message == null ? "scan timeout" : message);					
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
			AQUtility.debug("unregister scan cb's br");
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

}
