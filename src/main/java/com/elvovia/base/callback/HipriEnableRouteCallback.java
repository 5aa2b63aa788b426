/*
 * Brings up the high-priority mobile network and routes the hosts of one or more URLs through it.
 * It reports the last host's integer address, or a failure, to a handler within the timeout
 * inherited from AbstractTimeoutCallback. work() moves asyncWork() off the calling thread.
 * asyncWork() wakes the network, resolves each host through a static cache, requests a route for
 * each host in list order and stops at the first failure. routeHostWith3G() is a fire-and-forget
 * entry point that only logs the outcome.
 */
package com.elvovia.base.callback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.util.NetworkUtility;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HipriEnableRouteCallback extends AbstractTimeoutCallback<Integer> {
	
	private List<String> hosts;	
	
	private Context context;
	private ConnectivityManager cm;
	
	/**
	 * Shared by every instance; only successful lookups are stored, so a host that failed to
	 * resolve is looked up again next time.
	 */
	private static Map<String, Integer> dnsMap = Collections.synchronizedMap(new HashMap<String, Integer>());
	
	/**
	 * Held strongly by this static field, so WeakCallback's weak reference to it is never cleared.
	 */
	private static EmptyHandler handler = new EmptyHandler();
	
	/**
	 * @param handler Callback handler
	 * @param callback Must be a method accepting (String, Integer, AjaxStatus).  The first argument will receive the url, the second will be the integer representation of the host, and third argument will be the status so you can call getError() for more info.
	 */
	public HipriEnableRouteCallback(Context context, String url, Object handler, String callback, int timeout){
		this(context, Arrays.asList(url), handler, callback, timeout);
		
	}
	
	/**
	 * @param callback Must be a method accepting (String, Integer, AjaxStatus). The first argument will receive the url, the second will be the integer representation of the host (int), and third argument will be the status so you can call getError() for more info.
	 */
	public HipriEnableRouteCallback(Context context, List<String> urls, Object handler, String callback, int timeout){
		
		super(Integer.class, handler, callback, timeout);
		
		this.context = context;
		
		hosts = new ArrayList<String>();
		for(String url: urls){
			hosts.add(extractHost(url));
		}
		
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	}
	
	@Override
	protected String getUrl() {
		return hosts.get(0);
	}
	
	@Override
	protected void work() {
		AQUtility.postAsync(this, "asyncWork");
	}
	
	@SuppressWarnings("unused")
	public void asyncWork() {
		
		boolean success = enable3G();
		
		if(success){
			
			Integer ip = -1;
			
			for(String host: hosts){

				Integer address = dnsMap.get(host);
							
				if(address == null){
					
					address = lookupIp(host);
					
					// lookupIp returns -1 when NetworkUtility cannot resolve the host; the whole
					// request then fails and no later host is tried.
					if(address == -1){
						
						failure("ip lookup failed");
						return;
					}
					
					dnsMap.put(host, address);
				}
				else {
					AQUtility.debug("lookup hit!");
				}
				
				ip = address;
				
				AQUtility.debug("ip", ip);
				
								
				success = requestRoute(ip);
		
				if(!success){
					failure("failed to request route");
					return;
				}else{
					AQUtility.debug("route ok", host + "->" + ip);
				}
				
				
			}
			
			// With hosts a and b both routed, success receives b's address; ip stays -1 only when
			// hosts is empty.
			success(ip);
			
		}
		else{
			failure("3g enable failed");
		}
		
		
	}
	
	private boolean enable3G(){
		
		boolean result = false;
		
		if (cm == null){
			AQUtility.debug("ConnectivityManager is null, cannot try to force a mobile connection");
		}
		else{
		
			NetworkInfo mNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
	
			if (mNetworkInfo == null){
				AQUtility.debug("no mobile network on this device");
			}
			else if (mNetworkInfo.isConnectedOrConnecting())
			{
				//already connected
				result = true;
			}
			else if (mNetworkInfo.isAvailable()){
				
			   int resultInt = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			   
			   // A result of -1 from startUsingNetworkFeature means the request was refused, so
			   // result stays false.
			   if(resultInt != -1){
			   	
				   AQUtility.debug("startUsingNetworkFeature for enableHIPRI result: " + resultInt);
				   
				   AQUtility.time("3g wake");
				    
				   // Polls up to 30 times at 500 ms, so about 15 s. With the 15000 ms timeout of
				   // routeHostWith3G, the timeout run can report failure first, and a late success
				   // is then ignored because the handler was already called.
				   for(int i = 0; i < 30; i++){
					   try {
							NetworkInfo.State state = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
							if (state.compareTo(NetworkInfo.State.CONNECTED) == 0) {
								AQUtility.timeEnd("3g wake", 0);
								return true;
							}
							
							Thread.sleep(500);
							
						} catch (InterruptedException e) {
					  		// An interrupt ends polling, and enable3G returns false.
					  		break;
						}
				   }
				   
				   AQUtility.timeEnd("3g wake", 0);
				   
			   }
			   else {
			   	AQUtility.debug("Unable to enable HIPRI");
			   }
			}
			
			
		}
		
		return result;
	}
	
	private int lookupIp(String host){
		
		int ip = NetworkUtility.lookupHost(host);
		
		if (-1 == ip) {
			AQUtility.debug("Wrong host address transformation, result was -1");
		}
		
		return ip;
				
	}
	
	private String extractHost(String url){
		Uri uri = Uri.parse(url);
		return uri.getHost();
	}
	
	private boolean requestRoute(int ip){
		
		return cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, ip);
		
	}
	
	
	private boolean resetRoute(int ip){

		boolean result = cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, ip);
		
		AQUtility.debug("route reset", ip);
		return result;
	}
	
	
	public static void routeHostWith3G(Context context, String host){
		// Adding a scheme lets Uri.parse put the bare host into getHost().
		String url = "http://" + host;		
		HipriEnableRouteCallback cb = new HipriEnableRouteCallback(context, url, handler, "routeCb", 15*1000);
		cb.async();
	}

	private static class EmptyHandler {
		public void routeCb(String url, Integer ip, AjaxStatus status){
			AQUtility.debug("ga reroute", ip + ":" + url);
		}
	}
	
	
}
