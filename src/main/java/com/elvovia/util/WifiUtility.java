/*
 * Wraps WifiManager, WifiP2pManager and ConnectivityManager calls in static helpers that toggle
 * Wi-Fi, match saved profiles by SSID, add a WPA profile when one is missing, and pick a Wifi
 * record from a list by priority. Saved profiles store SSIDs with surrounding quotes, so most
 * lookups strip quotes before comparing with plain names. One shared BroadcastReceiver, registered
 * with the app context from AQUtility, passes Wi-Fi and P2P broadcasts on to receivers added
 * through register. It is unregistered once that set empties, and it also keeps the static
 * P2P-enabled flag current. The frequency-band calls and the P2P toggles below SDK 16 go through
 * reflection and report failures instead of throwing.
 */
package com.elvovia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.elvovia.base.data.Wifi;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class WifiUtility {

	/**
	 * Band codes passed to setFrequencyBand and returned by getFrequencyBand; BAND_AUTO is also
	 * the fallback when the reflective read fails.
	 */
	public static final int BAND_AUTO = 0, BAND_5G = 1, BAND_24G = 2;

	/**
	 * The single dispatcher registered with the system; null means none is registered, and
	 * checkRegisterReceiver creates one on demand.
	 */
	private static BroadcastReceiver commonBR = null;
	/**
	 * Maps each subscriber to its action filter, a List<String>, or null for every action. Weak
	 * keys let a receiver that is no longer referenced elsewhere drop out without a call to
	 * unregister.
	 */
	private static WeakHashMap<BroadcastReceiver, Object> receivers = new WeakHashMap<BroadcastReceiver, Object>();
	/**
	 * Last P2P state seen by the dispatcher; it stays false until a P2P state broadcast arrives.
	 */
	private static boolean p2pEnabled = false;

	public static boolean disable(Context context){
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wm.setWifiEnabled(false);
	}
	
	public static boolean disconnect(Context context){
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wm.disconnect();
	}
	
	public static boolean enable(Context context){
		
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wm.setWifiEnabled(true);
	}
	
	public static boolean isEnabled(Context context){
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wm.isWifiEnabled();
	}
	
	/**
	 * Returns the saved profile of the current connection only when its unquoted SSID equals ssid,
	 * otherwise null; ssid must be non-null, since equals is called on it.
	 */
	public static WifiConfiguration isConnected(Context context, String ssid){
		
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		WifiConfiguration wc = getCurrent(wm);
		if(wc != null){
			String id = wc.SSID.replace("\"", "");
			if(!ssid.equals(id)){
				wc = null;
			}
		}
		return wc;
	}
	
	/**
	 * Unlike isConnected, no quotes are stripped here: ssid is compared with getSSID exactly as
	 * that method returns it.
	 */
	public static boolean isConnectedMatchSSID(WifiManager wm, String ssid){
		
		boolean result = false;
		
		WifiInfo wi = wm.getConnectionInfo();
		if(wi != null){
		
			if(PrefUtility.isTestDevice()){
				AQUtility.debug("isConnectedMatchSSID get current wc", wi);
			}
			String id = wi.getSSID();
			if(id != null){
				result = ssid.equals(id);
			}

		}
		return result;
	}
	
	/**
	 * Checks the saved profile's status rather than the live connection: a profile is returned
	 * only while Wi-Fi is on and its status is CURRENT.
	 */
	public static WifiConfiguration isConfirmedConnected(Context context, String ssid){
		
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		WifiConfiguration result = null;
		if(wm.isWifiEnabled()){
		
			WifiConfiguration wc = getConfigBySSID(wm, ssid);
			if(wc != null){
				AQUtility.debug("isConfirmedConnected for " + ssid, wc.status);
				if(wc.status == WifiConfiguration.Status.CURRENT){
					result = wc;
				}
			}
		}
		return result;
	}
	
	/**
	 * Maps the live connection to its saved profile through getConfigBySSID; returns null when
	 * Wi-Fi is off, there is no connection info, or no saved profile matches.
	 */
	public static WifiConfiguration getCurrent(WifiManager wm){
		WifiConfiguration result = null;
		
		if(wm.isWifiEnabled()){

			WifiInfo wi = wm.getConnectionInfo();
			if(wi != null){

				String ssid = wi.getSSID();
				if(ssid != null){
					WifiConfiguration wc = getConfigBySSID(wm, ssid);
					if(wc != null){
						result = wc;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Disables every saved profile whose unquoted SSID is not in ssids. With ssids ['A'], a
	 * profile saved as 'A' stays enabled and 'B' is disabled. Profiles with a null SSID are
	 * skipped, and profiles are disabled, not removed.
	 */
	public static void disableAllProfilesExcept(WifiManager wm, List<String> ssids){
		
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		if(configs != null){
			for(WifiConfiguration config : configs){
				if(config.SSID != null){
					String id = config.SSID.replace("\"", "");
					if(!ssids.contains(id)){
						wm.disableNetwork(config.networkId);
					}
				}
			}
		}
	}
	
	
	/**
	 * Same walk with no exception list; profiles with a null SSID are left alone.
	 */
	public static void disableAllProfiles(WifiManager wm){
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		if(configs != null){
			for(WifiConfiguration config : configs){
				if(config.SSID != null){
					wm.disableNetwork(config.networkId);
				}
			}
		}
	}
	
	
	
	
	/**
	 * Returns the first saved profile whose SSID equals ssid once quotes are removed on both
	 * sides, so 'Home' and '"Home"' both match a profile stored as '"Home"'. ssid must be
	 * non-null.
	 */
	public static WifiConfiguration getConfigBySSID(WifiManager wm, String ssid){
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		if(configs != null){
			
			String s = strip(ssid);
			
			for(WifiConfiguration config : configs){
				String id = strip(config.SSID);
				if(s.equals(id)){
					return config;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Removes every double quote, not just the surrounding ones; null passes through unchanged.
	 */
	private static String strip(String ssid){
		return ssid == null ? null : ssid.replace("\"", ""); 
	}
	
	/**
	 * Persists the last used Wifi record under the 'tag.wifi' key, which getLastWifi reads back.
	 */
	public static void setLastWifi(Wifi wifi){
		PrefUtility.put("tag.wifi", wifi);
	}
	
	public static Wifi getLastWifi(){
		return PrefUtility.getObject(Wifi.class, "tag.wifi");
	}
	
	
	/**
	 * Finds the Wifi record whose SSID equals the profile's unquoted SSID; returns null if any
	 * input is null or nothing matches.
	 */
	public static Wifi getWifi(WifiConfiguration wc, List<Wifi> wifis){
		if(wc != null && wifis != null && wc.SSID != null){
			String id = wc.SSID.replace("\"", "");
			for(Wifi wifi : wifis){
				if(id.equals(wifi.getSsid())){
					return wifi;
				}
			}
		}
		return null;
	}
	
	
	public static void register(BroadcastReceiver br){
		register(br, null);
	}
	
	/**
	 * Adds br with its action filter, or replaces the filter if br is already present, then makes
	 * sure the shared dispatcher is registered. A null filter receives every action. Registering
	 * the same receiver twice keeps one entry with the newer filter.
	 */
	public static void register(BroadcastReceiver br, List<String> actions){
		
		
		receivers.put(br, actions);
		
		checkRegisterReceiver();
		
		AQUtility.debug("register & total receivers", receivers.size());
	}
	
	
	/**
	 * Removes br and, when it was the last one, unregisters the dispatcher. A failed unregister is
	 * printed, and the field is still cleared so the next register creates a fresh dispatcher.
	 */
	public static void unregister(BroadcastReceiver br){
		receivers.remove(br);
		
		if(receivers.size() == 0 && commonBR != null){
			try {
				AQUtility.getContext().unregisterReceiver(commonBR);
				AQUtility.debug("unregister global br");
			} catch (Exception e) {
				e.printStackTrace();
			}
			commonBR = null;
		}
		
		AQUtility.debug("unregister & total receivers", receivers.size());
	}
	
	/**
	 * Builds and registers the dispatcher only when none exists, so repeated calls never register
	 * twice. The filter covers Wi-Fi state, network state, scan results and four P2P actions.
	 */
	public static void checkRegisterReceiver(){
		if(commonBR == null){
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			iFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			iFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			iFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			iFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			
			
			commonBR = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					AQUtility.debug("global br dispatcher", action);
					// Copies the keys first so that subscribers can register or unregister from
					// inside onReceive without disturbing this loop.
					List<BroadcastReceiver> list = new ArrayList<BroadcastReceiver>(receivers.keySet());
					int i = 0;
					for(BroadcastReceiver br : list){
						// The raw cast is needed because values are stored as Object.
						List<String> actions = (List)receivers.get(br);
						
						// Each subscriber is isolated: an exception from one is printed and the
						// others still receive the intent.
						try {
							if(actions == null || actions.contains(action)){
								br.onReceive(context, intent);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						i++;
					}
					
					// With no subscribers left, for example after all weakly held ones were
					// collected, the dispatcher unregisters itself.
					if(i == 0){
						
						try {
							AQUtility.getContext().unregisterReceiver(commonBR);
							AQUtility.debug("unregister global br");
						} catch (Exception e) {
							e.printStackTrace();
						}
						commonBR = null;
					}
					
					// Runs after dispatch, so subscribers still see the previous p2pEnabled value
					// while handling a P2P state change.
					checkWifiP2p(intent);
					
				}
				
				
			};
			
			Context context = AQUtility.getContext();
			context.registerReceiver(commonBR, iFilter);
			
			AQUtility.debug("register global br");
		}
	}
	
	public static boolean isP2pEnabled() {
		return p2pEnabled;
	}

	/**
	 * Updates p2pEnabled only on P2P state broadcasts; a missing extra reads as -1 and counts as
	 * disabled.
	 */
	private static void checkWifiP2p(Intent intent){
		
		String action = intent.getAction();
		
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            	AQUtility.debug("p2p enabled");
                p2pEnabled = true;
            } else {
            	AQUtility.debug("p2p not enabled");
                p2pEnabled = false;
            }
        }
	}
	
	/**
	 * Logs only the SSIDs of the scan; a null list is logged as an empty one.
	 */
	public static void dumpScanResult(String tag, List<ScanResult> scans){
		
		if(scans == null){
			scans = new ArrayList<ScanResult>();
		}
		
		List<String> ids = new ArrayList<String>();
		for(ScanResult sr : scans){
			ids.add(sr.SSID);
		}
		AQUtility.debug("scan " + tag, ids);
	}
	
	/**
	 * Returns the requested SSIDs that appear in the latest scan results, in scan order, matched
	 * exactly with no quote stripping. An SSID seen from several access points appears once per
	 * result, so two results for 'Lab' give ['Lab','Lab'].
	 */
	public static List<String> wifiScanned(WifiManager wm, List<String> ssids){
		
		List<String> results = new ArrayList<String>();
		if(ssids == null || ssids.size() == 0 || wm == null){
			return results;
		}
		
		
		List<ScanResult> scanResults = wm.getScanResults();
		
		dumpScanResult("isWifiScanned?", scanResults);
		
		if(scanResults != null){
			for(ScanResult scanResult : scanResults){
				
				String scanSsid = scanResult.SSID;
				if(ssids.contains(scanSsid)){
					results.add(scanSsid);
				}
			}
		}
		return results;
	
	}

	/**
	 * Returns the saved profile for ssid, first creating and saving a profile with a quoted SSID
	 * and key if none exists. The profile is looked up again after saving rather than reusing the
	 * object passed to addNetwork, and the result can still be null if adding failed.
	 */
	public static WifiConfiguration getAndMakeConfigBySsid(WifiManager wm, String ssid, String password){
		WifiConfiguration config = getConfigBySSID(wm, ssid);
		
		if(config == null){
			AQUtility.debug("need to create config");
			config = createConfig(ssid, password);
			AQUtility.debug("adding config", config);
			
			int id = wm.addNetwork(config);
			boolean save = wm.saveConfiguration();
			AQUtility.debug("save", save);
			if(!save){
				AQUtility.debug("SAVE FAILED!!!!!!");
			}
			
			AQUtility.debug("new wifi", id);
			
			config = getConfigBySSID(wm, ssid);
			AQUtility.debug("stored config", config);
			
		}
		return config;
	}
	
	/**
	 * Wraps SSID and key in double quotes, the form WifiConfiguration uses for plain-text values;
	 * Home becomes "Home".
	 */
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
	
	/**
	 * Calls the hidden getFrequencyBand and setFrequencyBand through AQUtility.invokeHandler. The
	 * old band is only logged, and any failure is reported rather than thrown.
	 */
	public static void setFrequencyBand(Context context, int band){
		try {
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			
			Object oldBand = AQUtility.invokeHandler(wm, "getFrequencyBand", false, true, new Class[0]);
			AQUtility.debug(oldBand);
			AQUtility.invokeHandler(wm, "setFrequencyBand", false, true, new Class[]{int.class, boolean.class}, band, false);
			
			
		} catch (Exception e) {
			
			AQUtility.report(e);
			
			
		} 
	}

	public static int getFrequencyBand(Context context){
		// Stays BAND_AUTO if reflection fails. A null result fails the unboxing and is caught too.
		int band = BAND_AUTO;
		try {
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			
			Integer oldBand = (Integer)AQUtility.invokeHandler(wm, "getFrequencyBand", false, true, new Class[0]);
			band = oldBand;
			
		} catch (Exception e) {
			
			AQUtility.report(e);
			
			
		}
		return band;
	}
	
	
	/**
	 * Collects each record's SSID in list order, duplicates and nulls included; null input gives
	 * an empty list.
	 */
	public static List<String> getSsids(List<Wifi> wifis){
		List<String> results = new ArrayList<String>();
		if(wifis != null){
			for(Wifi wifi : wifis){
				results.add(wifi.getSsid());
			}
		}
		return results;
	}
	
	/**
	 * Keeps the records whose SSID is in ssids, in their original order; both lists must be
	 * non-null.
	 */
	private static List<Wifi> filterWifi(List<Wifi> wifis, List<String> ssids){
		
		List<Wifi> results = new ArrayList<Wifi>();
		
		for(Wifi wifi : wifis){
			if(ssids.contains(wifi.getSsid())){
				
				results.add(wifi);
			}
		}
		return results;
	}
	
	/**
	 * Single pass that keeps every record sharing the highest priority: a higher priority restarts
	 * the list and an equal one is appended. Priorities 2,5,5,3 give the two 5s. Because
	 * curPriority starts at -1, records below -1 are never chosen. Returns null instead of an
	 * empty list.
	 */
	public static List<Wifi> getBestWifis(List<Wifi> wifis){
		List<Wifi> bestWifis = new ArrayList<Wifi>();
					
		int curPriority = -1;
		for(Wifi wifi : wifis){
			
			if(curPriority < wifi.getPriority()){
				
				bestWifis = new ArrayList<Wifi>();
				curPriority = wifi.getPriority();
				bestWifis.add(wifi);
				continue;
			}

			if(curPriority == wifi.getPriority()){
				bestWifis.add(wifi);
			}
			
		}
		
		if(bestWifis == null || bestWifis.size() <= 0){
			bestWifis = null;
		}
		return bestWifis;
	}
	
	/**
	 * Narrows the list to records whose SSID is listed, then picks among them as below.
	 */
	public static Wifi getBestWifi(List<Wifi> wifis, List<String> ssids){
		return getBestWifi(filterWifi(wifis, ssids));
	}
	
	/**
	 * Picks uniformly at random among the top-priority records, so ties are spread across calls;
	 * returns null when no record is eligible.
	 */
	public static Wifi getBestWifi(List<Wifi> wifis){
		List<Wifi> bestWifis = getBestWifis(wifis);
		if(bestWifis == null){
			return null;
		}
		int index = (new Random()).nextInt(bestWifis.size());
		Wifi result = bestWifis.get(index);
		return result;
	}
	
	
	/**
	 * Returns true as soon as any record's SSID is in ssids.
	 */
	public static boolean wifisContainSsids(List<Wifi> wifis, List<String> ssids){
		for(Wifi wifi : wifis){
			if(ssids.contains(wifi.getSsid())){
				AQUtility.debug("wifisContainSsids: true");
				return true;
			}
		}
		AQUtility.debug("wifisContainSsids: false");
		return false;
	}
	
	/**
	 * Builds a new map on each call, from two fixed SSIDs to fixed MAC strings.
	 */
	public static Map<String, String> getSsidMacMap(){
		Map<String, String> results = new HashMap<String, String>();
		results.put("GalaxyPopUpStore", "50:46:5d:00:7d:c0");
		results.put("GalaxyPopUpStore_5", "50:46:5d:00:7d:c4");
		return results;
	}
	
	/**
	 * Turns a WifiP2pManager failure code into a log label; codes other than BUSY and ERROR are
	 * logged as unknown.
	 */
	public static void dumpWifiConnectError(int error){
		String msg = "unknown";
		
		if(WifiP2pManager.BUSY == error){
			msg = "busy";
		}else if (error == WifiP2pManager.ERROR){
			msg = "real error";
		}
		AQUtility.debug("wifi connect error", msg);
	}
	
	/**
	 * From SDK 16 up this only turns Wi-Fi on. Below that it calls enableP2p(Channel) on wpm
	 * through reflection and reports any failure.
	 */
	public static void enableWifiDirect(Context context, WifiP2pManager wpm, WifiP2pManager.Channel channel){
		if(AQuery.SDK_INT >= 16){
			enable(context);
		}else{
			try {
				Class<?> p2pManager = Class.forName("android.net.wifi.p2p.WifiP2pManager");
	            Method method = p2pManager.getMethod("enableP2p", new Class[]{WifiP2pManager.Channel.class});
	            method.invoke(wpm, channel);
            } catch (Exception e) {
            	AQUtility.report(e);
            }
		}
	}
	
	/**
	 * Acts only below SDK 16, through the reflected disableP2p; on newer SDKs it does nothing.
	 */
	public static void disableWifiDirect(Context context, WifiP2pManager wpm, WifiP2pManager.Channel channel){
		if(AQuery.SDK_INT < 16){
			try {
				Class<?> p2pManager = Class.forName("android.net.wifi.p2p.WifiP2pManager");
	            Method method = p2pManager.getMethod("disableP2p", new Class[]{WifiP2pManager.Channel.class});
	            method.invoke(wpm, channel);
            } catch (Exception e) {
            	AQUtility.report(e);
            }
		}
	}
	
	/**
	 * Available means the mobile network could be used, not that it is connected;
	 * isMobileConnected checks the connection itself.
	 */
	public static boolean is3GAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		 
		return mobile != null && mobile.isAvailable();
	}
	
	public static boolean isMobileConnected(Context context)
	{
		ConnectivityManager conman = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobileInfo != null && mobileInfo.isConnected();
	}
	
	public static boolean isWifiConnected(Context context) 
	{
	    ConnectivityManager conman = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifiInfo = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return wifiInfo.isConnected();
	}

	/**
	 * Mobile is checked first; the Wi-Fi check runs only when mobile is not connected.
	 */
	public static boolean isInternetConnected(Context context){
		return isMobileConnected(context) || isWifiConnected(context);
	}
}
