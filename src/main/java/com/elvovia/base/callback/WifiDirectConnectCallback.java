/*
 * Connects to a Wi-Fi Direct peer whose device name equals deviceId and reports the resulting
 * WifiP2pInfo to a handler. The steps run in a fixed chain: enable Wi-Fi Direct (enabledCb), scan
 * for peers with a 10000 ms limit (scanCb), then join the matched device with another 10000 ms
 * limit (joinCb). A missing result at any step ends the chain with failure and code -1.
 */
package com.elvovia.base.callback;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

public class WifiDirectConnectCallback implements Runnable {
	
	private Context context;
	private WifiP2pManager wpm;
	private WifiP2pManager.Channel ch;

	private WeakCallback callback;
	
	/**
	 * Passed only to the enable step; this callback posts no timeout of its own.
	 */
	private int timeout;
	
	private WifiP2pInfo result;

	private AjaxStatus status;

	private String deviceId;

	private boolean completed;

	
	
	
	public WifiDirectConnectCallback(Context context, WifiP2pManager wpm, WifiP2pManager.Channel ch, String deviceId, int timeout, Object handler, String callback){
		this.deviceId = deviceId;
		this.context = context;
		this.timeout = timeout;
		this.wpm = wpm;
		this.ch = ch;
		
		this.callback = new WeakCallback(handler, callback, WifiP2pInfo.class);
		
	}
	
	public void async(){
		
		status = new AjaxStatus();
		
		WifiDirectEnableCallback cb = new WifiDirectEnableCallback(context, wpm, ch, timeout, this, "enabledCb");
		cb.async();		
				
	}
	
	
	@SuppressWarnings("unused")
	public void enabledCb(String url, WifiP2pGroup group, AjaxStatus status){
		AQUtility.debug("wdc enabledCb", group);
		
		if(group == null){
			failure("wifi direct enable failed");
		}else{
			asyncScan();
		}
		
	}
	
	private void asyncScan(){
		
		WifiDirectScanCallback cb = new WifiDirectScanCallback(context, wpm, ch, deviceId, 10000, this, "scanCb");
		cb.async();
		
	}
	
	@SuppressWarnings("unused")
	public void scanCb(String url, WifiP2pDeviceList devices, AjaxStatus status){
		AQUtility.debug("wdc scanCb", devices);
		
		// enabledCb and scanCb report failure directly, while a join result goes through
		// callback() and run().
		if(devices == null){
			failure("no devices founded");
		}
		else {
			WifiP2pDevice device = findDevice(devices, deviceId);
			
			if(device == null){
				failure("no matched device founded");
			}else{
				asyncJoin(device);
			}
			
		}
		
	}
	
	private WifiP2pDevice findDevice(WifiP2pDeviceList devices, String deviceId){
		
		WifiP2pDevice result = null;
		
		// Takes the first device whose name matches; later matches are ignored.
		for(WifiP2pDevice d: devices.getDeviceList()){
			if(deviceId.equals(d.deviceName)){
				result = d;
				break;
			}
		}
		
		return result;
	}

	
	
	
	
	private void asyncJoin(WifiP2pDevice device){
		
		WifiDirectJoinCallback cb = new WifiDirectJoinCallback(context, wpm, ch, device, 10000, this, "joinCb");
		cb.async();
		
	}
	
	
	@SuppressWarnings("unused")
	public void joinCb(String url, WifiP2pInfo info, AjaxStatus status){
		AQUtility.debug("joinCb", info);
		
		// A null info from a failed join still ends in failure inside run().
		callback(info);
		
	}
	

	
	
	public void run() {
		
		// Skips delivery when the handler has already been called.
		if(!callback.isCalled()){
			
			if(result == null){
				failure("wifi connect failed");
			}else{
				success();
			}
			
			AQUtility.removePost(this);
		}
		
	}
	
	private void callback(WifiP2pInfo info){
		
		this.result = info;
		// Delivery happens in run(), posted through AQUtility.post, which then chooses success or
		// failure from the stored info.
		AQUtility.post(this);
		
	}
	
	
	private void success(){
		status.done();
		
		callback.callback("wifi", result, status);
		
	}
	
	
	private void failure(String message){
		status.code(-1).message(message).done();
		callback.callback("wifi", null, status);

	}
	
	
}
