/*
 * Connects the device to the best reachable network from a list of Wifi entries and reports its
 * WifiConfiguration, or null with code -1, to a handler. async() succeeds at once if a listed
 * network is already connected. Otherwise it chains WifiEnableCallback, a scan (cached results or
 * WifiScanCallback) and WifiJoinCallback, which report back through enableCb, scanCb and joinCb. A
 * delayed run() reports failure if no result arrived within the timeout, and sync() blocks until
 * wake() signals.
 */
package com.elvovia.base.callback;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.elvovia.base.data.Wifi;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Arrays;
import java.util.List;

public class WifiConnectCallback implements Runnable {
	
	private Context context;
	private WifiManager wm;
	
	private WeakCallback callback;
	private int timeout;

	/**
	 * Set by the scan steps to the network that asyncJoin() tries.
	 */
	private Wifi joinWifi;

	private AjaxStatus status;
	
	private List<Wifi> wifis;
	private List<String> ssids;
	
	/**
	 * Non-null only after success(WifiConfiguration); run() uses it to choose between success and
	 * the timeout failure.
	 */
	private WifiConfiguration result;
	
	
	public WifiConnectCallback(Context context, Wifi wifi, int timeout, Object handler, String callback){
		this(context, Arrays.asList(wifi), timeout, handler, callback);
	}
	
	public WifiConnectCallback(Context context, List<Wifi> wifis, int timeout, Object handler, String callback){
		this.context = context;
		this.joinWifi = null;
		this.wifis = wifis;
		
		this.ssids = WifiUtility.getSsids(wifis);
		
		this.callback = new WeakCallback(handler, callback, WifiConfiguration.class);
		this.timeout = timeout;
		
	}
	
	public void async(){
		
		status = new AjaxStatus();
		
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		WifiConfiguration wc = isConnected();
		
		if(wc != null){			
			success(wc);
		}
		else {
		
			if(wm.isWifiEnabled()){
				asyncScan();
			}else{
				WifiEnableCallback cb = new WifiEnableCallback(context, timeout, this, "enableCb");
				cb.async();
			}
			
			// Only the not-yet-connected path arms the timeout; the immediate success above never
			// posts run().
			AQUtility.postDelayed(this, timeout);
		}
	}
	
	
	@SuppressWarnings("unused")
	public void enableCb(String url, WifiConfiguration wifi, AjaxStatus status){
		
		if(wifi == null){
			failure(status.getMessage());
		}
		else {
			
			WifiConfiguration wc = isConnected();
			
			if(wc != null){
				success(wc);
			}
			else {
				asyncScan();
			}
		}
	}
	
	
	
	
	private void asyncScan(){
		
		List<String> ssidsScanned = WifiUtility.wifiScanned(wm, ssids);
		
		// Joins straight from earlier scan results only when some scanned SSID belongs to the best
		// entries; otherwise it starts a fresh scan. If getBestWifi returns null, nothing more
		// happens and the timeout reports failure.
		if(ssidsScanned.size() > 0 && WifiUtility.wifisContainSsids(WifiUtility.getBestWifis(wifis), ssidsScanned)){
			
			joinWifi = WifiUtility.getBestWifi(wifis, ssidsScanned);
			
			if(joinWifi != null){
				AQUtility.debug("join wifi", joinWifi.getSsid());
				asyncJoin();
			}
			
		}
		else{
			
			WifiScanCallback cb = new WifiScanCallback(context, wifis, timeout, this, "scanCb");
			cb.async();
		}
	}
	
	
	@SuppressWarnings("unused")
	public void scanCb(String url, WifiManager wm, AjaxStatus status){
		
		WifiConfiguration wc = isConnected();
		
		if(wc != null){
			success(wc);
		}
		else {
		
			List<String> ssidsScanned = WifiUtility.wifiScanned(wm, ssids);
			
			// When the scan found none of the listed SSIDs, nothing is reported here, and the
			// delayed run() later fails with "wifi connect failed".
			if(ssidsScanned.size() > 0){
				
				joinWifi = WifiUtility.getBestWifi(wifis, ssidsScanned);
				
				if(joinWifi != null){
					AQUtility.debug("join wifi", joinWifi.getSsid());
					asyncJoin();
				}
				
			}
			
		}
	}
	
	private void asyncJoin(){
		AQUtility.debug("do async join");
		// The join gets its own fixed 10000 ms limit, separate from this callback's timeout.
		WifiJoinCallback cb = new WifiJoinCallback(context, joinWifi.getSsid(), joinWifi.getCode(), 10000, this, "joinCb");
		cb.async();
	}
	
	
	@SuppressWarnings("unused")
	public void joinCb(String url, WifiConfiguration wifi, AjaxStatus status){
		
		if(wifi != null){
			success(wifi);
		}
		else{
			failure(status.getMessage());
		}
	}
	
	
	
	
	private void wake(){
		try{
			synchronized(this){
				notifyAll();
			}
		}catch(Exception e){
			AQUtility.report(e);
		}
	}
	
	public void sync(){
		
		async();
		
		try{
			synchronized(this){
				// Waits twice the timeout, e.g. 20000 ms gives 40 s, unless the result came already.
				if(!callback.isCalled()){
					wait(2 * timeout);
				}
			}
		}catch(Exception e){
			AQUtility.report(e);
		}
	}
	
	
	
	public void run() {
		
		if(!callback.isCalled()){
			
			// Reached when the timeout post fires before any step has delivered, so result is
			// still null.
			if(result == null){
				failure("wifi connect failed");
			}else{
				success();
			}
			
			AQUtility.removePost(this);
		}
		
	}
		
	
	private void success(WifiConfiguration config){
		result = config;
		
		success();
	}

	
	
	
	private void success(){
		status.done();
		
		callback.callback("wifi", result, status);
		
		wake();
	}
	
	
	
	private void failure(String message){
		status.code(-1).message(message).done();
		callback.callback("wifi", null, status);

		wake();
	}
	
	
	private WifiConfiguration isConnected(){
		
		WifiConfiguration wc = null;
		
		// Returns the configuration for the first listed SSID the device is connected to, or null
		// for none or an empty list.
		for(Wifi wifi: wifis){
			wc = WifiUtility.isConnected(context, wifi.getSsid());
			
			if(wc != null){
				return wc;
			}
			
		}
		
		return wc;
		
	}
	
	
	
	
	
}
