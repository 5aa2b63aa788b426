/*
 * Scans for Wi-Fi networks until the results hold one of the SSIDs of the given wifis, and reports
 * once, through a WeakCallback, the WifiManager to read them from, or null with code -1. async
 * registers a scan-results receiver, may force the 5 GHz band, starts a scan and schedules run()
 * after the timeout. The receiver either posts a result or starts another scan. run() rechecks the
 * results, delivers, removes the receiver, restores the band and cancels pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.elvovia.base.data.Wifi;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.List;

public class WifiScanCallback implements Runnable {
	
	private Context context;		
	private WeakCallback callback;
	private WifiManager result;
	private int timeout;	
	private BroadcastReceiver br;	
	private AjaxStatus status;
	
	private List<Wifi> wifis;
	private List<String> ssids;
	private List<Wifi> bestWifis;
	
	/**
	 * True until the first scan without a best-wifi match, after which any wanted SSID is enough.
	 */
	private boolean firstScan; 
	
	private boolean band5g;
	
	public WifiScanCallback(Context context, List<Wifi> wifis, int timeout, Object handler, String callback) {
		
		this.context = context;		
		this.callback = new WeakCallback(handler, callback, WifiManager.class);		
		this.timeout = timeout;
		
		this.wifis = wifis;
		
		// With a null or empty list, ssids and bestWifis stay null, and the first scan result of
		// any kind ends the wait.
		if(wifis != null && wifis.size() > 0){
			this.ssids = WifiUtility.getSsids(wifis);
			this.bestWifis = WifiUtility.getBestWifis(wifis);
			
			AQUtility.debug("best wifi", bestWifis);
		}
		
		firstScan = true;
		
	}
	
	
	
	private List<String> getSsids() {
		return ssids;
	}


	private List<Wifi> getBestWifis() {
		return bestWifis;
	}	


	private List<Wifi> getWifis() {
		return wifis;
	}	

	public void async() {
		
		status = new AjaxStatus();
		
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if(!wifi.isWifiEnabled()){
			 failure("wifi not enabled");
			 return;
		}  
		
		br = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				
				String action = intent.getAction();
				
				if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
					
					WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);					
					List<String> ssids = getSsids();
										
					if(ssids == null || ssids.size() <= 0){
						callback(wm);
						WifiUtility.dumpScanResult("br result", wm.getScanResults());
						return;
					}
					
					List<Wifi> bestWifis = getBestWifis();					
					List<String> ssidsScanned = WifiUtility.wifiScanned(wm, ssids);
					
					WifiUtility.dumpScanResult("br result for " + ssids.toString(), wm.getScanResults());
					
					// The first scan must pass wifisContainSsids against bestWifis; on a miss the
					// band goes back to automatic and a new scan starts.
					if(firstScan){
												
						if(bestWifis != null && WifiUtility.wifisContainSsids(bestWifis, ssidsScanned)){							
							callback(wm);							
						} else {
							firstScan = false;									
							
							AQUtility.debug("scan", "set Auto freq band");
							WifiUtility.setFrequencyBand(context, WifiUtility.BAND_AUTO);										
							
							AQUtility.debug("rescan inited", wm.startScan());
						}
												
					} else {
						// Later scans accept any wanted SSID; a scan with none starts another,
						// repeating until a match or the timeout.
						if(ssidsScanned.size() > 0){
							callback(wm);
						} else {
							AQUtility.debug("rescan inited", wm.startScan());
						}
					}								
					
				}
				
			}
		};
		
		WifiUtility.register(br);
		
		List<Wifi> bestWifis = getBestWifis();
		
		// If any best wifi reports BAND_5G, the first scan is limited to 5 GHz. A miss on that
		// first scan reverts to automatic.
		if(bestWifis != null){			
			for(Wifi w : bestWifis){
				if(w.getBand() == WifiUtility.BAND_5G){
					AQUtility.debug("scan", "set 5G freq band");
					WifiUtility.setFrequencyBand(context, WifiUtility.BAND_5G);					
					band5g = true;
					break;
				}
			}
		}
		
		
		

		// Scanning starts after the receiver and band are set, so the first results arrive under
		// the chosen band.
		boolean success = wifi.startScan();
			
		AQUtility.debug("scan initied", success);
					
		if(success){
			AQUtility.postDelayed(this, timeout);
		} else {
			// callback() will not run on this path, so the receiver is removed and the band put
			// back here before reporting.
			WifiUtility.unregister(br);
			restoreBand();
			failure("unable to start scan");
		}
						
	}
	
	
	@Override
	public void run() {		
		
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		// run() only ever sets result and never clears it: a timeout still succeeds if the latest
		// results hold a wanted SSID, and a result posted by the receiver is kept.
		List<String> ssidsScanned = WifiUtility.wifiScanned(wm, ssids);		

		if(ssidsScanned.size() > 0){			
			result = wm;
		}
		
		callback();
		
	}
	
	private void callback(WifiManager wm){
		result = wm;
		AQUtility.postDelayed(this, 0);
	}
	
	private void callback(){
					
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
					    		    
		    if(br != null){		
				AQUtility.debug("unregister scan cb's br");
				WifiUtility.unregister(br);
				br = null;
				
			}
		    
		    // Restoring the band here covers every end reached through callback(), whether success
		    // or failure.
		    restoreBand();
		    
		    AQUtility.removePost(this);
		    
		}		
		
	}	
	
	/**
	 * A band forced to 5 GHz for the first scan goes back to automatic once the scan is over.
	 */
	private void restoreBand(){
		// Clearing band5g first makes a second call do nothing.
		if(band5g){
			band5g = false;
			WifiUtility.setFrequencyBand(context, WifiUtility.BAND_AUTO);
		}
	}
	
	private void success(){
				
		status.done();

		AQUtility.debug("scan took", status.getDuration());
		
		callback.callback("wifi", result, status);
		
	}
	
	private void failure(String message){
		
		status.code(-1).message(message).done();
		
		callback.callback("wifi", null, status);
				
		
	}	

}
