package com.elvovia.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Plays the device's old mobile routing API, which the host refuses: starting the HIPRI feature
 * answers startResult and brings up the network given in whenStarted; each route asked for is kept
 * and answered routeResult.
 */
@Implements(ConnectivityManager.class)
public class MobileDevice extends ShadowConnectivityManager {

	public static int startResult;
	public static NetworkInfo whenStarted;
	public static boolean routeResult;
	public static final List<Integer> routes = new ArrayList<Integer>();

	@Implementation
	protected int startUsingNetworkFeature(int networkType, String feature) {
		if (whenStarted != null) {
			setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, whenStarted);
		}
		return startResult;
	}

	@Implementation
	protected boolean requestRouteToHost(int networkType, int hostAddress) {
		routes.add(hostAddress);
		return routeResult;
	}
}
