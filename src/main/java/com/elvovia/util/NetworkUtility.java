package com.elvovia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.util.AQUtility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class NetworkUtility
{
	private static String TAG_LOG = "NetworkUtility";

	/**
	 * 
	 * @param context
	 * @param hostAddress
	 *        - host address in numeric format
	 * @return true if route for mobile network to the host requested, false in
	 *         case of errors
	 */
	public static boolean forceMobileConnectionForAddress(Context context, int hostAddress)
	{
		boolean resultBool = false;

		AQUtility.debug("A");
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI) == null)
		{
			Log.d(TAG_LOG, "ConnectivityManager or its mobile network is null, cannot try to force a mobile connection");
		}
		else
		{
			AQUtility.debug("B");
			// changing network state buys time to actually create the route
			State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();

			Log.d(TAG_LOG, "TYPE_MOBILE_HIPRI network state: " + state);

			// in case we're already connected, we'll just adjust the route
			// if we're trying to connect, changing state here even helps us more
			if (state.compareTo(State.CONNECTED) == 0 || state.compareTo(State.CONNECTING) == 0)
			{
				resultBool = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
			}
			else
			{
				AQUtility.debug("C");
				// otherwise we better start a mobile connection first
				// after this we can adjust the route
				int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
						"enableHIPRI");

				Log.d(TAG_LOG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);
				AQUtility.debug("D");
				// -1 is treated as failure, 0 as needing no route, and any other result leads on
				// to the route request.
				if (-1 == resultInt)
				{
					Log.e(TAG_LOG, "Wrong result of startUsingNetworkFeature, maybe problems");
				}
				else if (resultInt == 0)
				{
					Log.d(TAG_LOG, "No need to perform additional network settings");
					resultBool = true;
				}
				else
				{
					AQUtility.debug("E");

					resultBool = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI,
							hostAddress);
					Log.d(TAG_LOG, "requestRouteToHost result: " + resultBool);

					if (!resultBool)
					{
						Log.e(TAG_LOG, "Wrong requestRouteToHost result: expected true, but was false");
					}

					AQUtility.debug("F");
				}
			}
		}

		return resultBool;
	}
	
	/**
	 * Waits up to about 30 seconds, polling once a second until HIPRI is connected. An interrupt
	 * ends the wait early.
	 */
	public static boolean enable3G(Context context)
	{
		boolean resultBool = false;

		AQUtility.debug("A");
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI) == null)
		{
			AQUtility.debug(TAG_LOG, "ConnectivityManager or its mobile network is null, cannot try to force a mobile connection");
		}
		else
		{
			AQUtility.debug("B");
			State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();

			AQUtility.debug(TAG_LOG, "TYPE_MOBILE_HIPRI network state: " + state);

			// already connected or connecting
			if (state.compareTo(State.CONNECTED) == 0 || state.compareTo(State.CONNECTING) == 0)
			{
				resultBool = true;
			}
			else
			{
				AQUtility.debug("C");
				// otherwise we better start a mobile connection first
				int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
						"enableHIPRI");
				AQUtility.debug(TAG_LOG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);

				AQUtility.time ("3g wake");
				{
					// wait up to 30 seconds for the connection
					for (int i = 0; i < 30; i++)
					{
						try
						{
							// The state is polled again on each pass because the earlier state
							// reading was taken before the feature was started.
							state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
							if (state.compareTo(State.CONNECTED) != 0)
							{
								AQUtility.debug("sleeping 1 sec");
								Thread.sleep(1000);
							}
							else
							{
								resultBool = true;
								break;
							}
						}
						catch (InterruptedException e)
						{
							break;
						}
					}
				}
				AQUtility.timeEnd("3g wake", 0);
			}
		}

		return resultBool;
	}

	 /**
	  * @param context current context
	  * @param addressString server address or url
	  * @return true if route for mobile network was requested, false in case
	  * of errors
	  */
	public static boolean forceMobileConnectionForAddress(Context context, String addressString)
	{
		boolean resultBool = false;

		AQUtility.debug("A");
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI) == null)
		{
			Log.d(TAG_LOG, "ConnectivityManager or its mobile network is null, cannot try to force a mobile connection");
		}
		else
		{
			AQUtility.debug("B");
			// changing network state buys time to actually create the route
			State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();

			Log.d(TAG_LOG, "TYPE_MOBILE_HIPRI network state: " + state);

			// in case we're already connected, we'll just adjust the route
			// if we're trying to connect, changing state here even helps us more
			if (state.compareTo(State.CONNECTED) == 0 || state.compareTo(State.CONNECTING) == 0)
			{
				int hostAddress = lookupAddress(addressString);
				resultBool = -1 != hostAddress && connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
			}
			else
			{
				AQUtility.debug("C");
				// otherwise we better start a mobile connection first
				// after this we can adjust the route
				int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
				
				Log.d(TAG_LOG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);
				AQUtility.debug("D");
				if (-1 == resultInt)
				{
					Log.e(TAG_LOG, "Wrong result of startUsingNetworkFeature, maybe problems");
				}
				else if (resultInt == 0)
				{
					Log.d(TAG_LOG, "No need to perform additional network settings");
					resultBool = true;
				}
				else
				{
					int hostAddress = lookupAddress(addressString);
					
					if (-1 == hostAddress)
					{
						Log.e(TAG_LOG, "Wrong host address transformation, result was -1");
					}
					else
					{
						AQUtility.debug("host lookup", hostAddress);
						AQUtility.debug("E");
						resultBool = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI,
								hostAddress);
						Log.d(TAG_LOG, "requestRouteToHost result: " + resultBool);
						if (!resultBool)
						{
							Log.e(TAG_LOG, "Wrong requestRouteToHost result: expected true, but was false");
						}
						
						AQUtility.debug("F");
					}
				}
			}
		}

		return resultBool;
	}
	
	/**
	 * Resolves the host of a server address or url. If nothing could be extracted, the whole input
	 * string is resolved instead.
	 */
	private static int lookupAddress(String addressString)
	{
		String hostAddressInDigitsAndDots = extractAddressFromUrl(addressString);
		Log.d(TAG_LOG, "Source address: " + addressString);
		Log.d(TAG_LOG, "Destination host address to route: " + hostAddressInDigitsAndDots);
		if (TextUtils.isEmpty(hostAddressInDigitsAndDots))
		{
			return lookupHost(addressString);
		}
		return lookupHost(hostAddressInDigitsAndDots);
	}
	
	public static String extractAddressFromUrl(String urlString)
	{
		String result = urlString;
		int pos;

		int protocolEndIndex = result.indexOf("://");
		if (protocolEndIndex > 0)
		{
			result = result.substring(protocolEndIndex + 3);
		}

		pos = result.indexOf(':');
		if (pos >= 0)
		{
			result = result.substring(0, pos);
		}

		pos = result.indexOf('/');
		if (pos >= 0)
		{
			result = result.substring(0, pos);
		}
		pos = result.indexOf('?');
		if (pos >= 0)
		{
			result = result.substring(0, pos);
		}

		return result;
	}
	
	/**
	 * Just lookup for host, ignore unknown hosts
	 * @param hostname - host name or address
	 * @return -1 in case of errors
	 */
	public static int lookupHost(String hostname)
	{
		AQUtility.time("nslookup");
		InetAddress inetAddress = null;
		try
		{
			// A route takes an IPv4 address, so the host's first one is used.
			for (InetAddress a : InetAddress.getAllByName(hostname))
			{
				if (inetAddress == null && a instanceof Inet4Address)
				{
					inetAddress = a;
				}
			}
		}
		catch (UnknownHostException e)
		{
			return -1;
		}
		if (inetAddress == null)
		{
			return -1;
		}
		AQUtility.timeEnd("nslookup", 0);
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8)
				| (addrBytes[0] & 0xff);
		return addr;
	}

	/**
	 * Returns the last non-loopback IPv4 address found across all interfaces, in enumeration
	 * order. Returns null if there is none or if listing the interfaces fails.
	 */
	public static String getIP() 
	{
	    String result = null;
	    
		try 
	    {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) 
	        {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) 
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();

	                String host = inetAddress.getHostAddress().toString();
	                if (!inetAddress.isLoopbackAddress() && validIPv4(host))
	                	result = host;
	            }
	        }
	    } 
	    catch (SocketException ex) 
	    {
	    	AQUtility.report(ex);
	    }
	    return result;
	}
	
	/**
	 * Get all non-loopback addresses of the device
	 * @return list of ip address
	 */
	public static List<String> getLocalIpAddresses() {

	    List<String> result = new ArrayList<String>();

	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

	           NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    result.add(inetAddress.getHostAddress().toString());
	              }
	             }
	        }

	    } catch (SocketException ex) {

	        ex.printStackTrace();

	    }
	    return result;
	}
	
	private static boolean validIPv4(final String ip)
	{

		if (ip == null || ip.length() == 0)
		{
			return false;
		}
		
		String s = ip.trim();

		if ((s.length() < 6) & (s.length() > 15))
		{
			return false;
		}

		try
		{
			Pattern pattern;
			Matcher matcher;
			final String ipAddressPattern = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
	
			pattern = Pattern.compile(ipAddressPattern);
			matcher = pattern.matcher(s);
			return matcher.matches();
		}
		catch (PatternSyntaxException ex)
		{
			return false;
		}
	}
}
