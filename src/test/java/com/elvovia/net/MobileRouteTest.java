/*
 * Tests the mobile routing path of HipriEnableRouteCallback and NetworkUtility against the
 * MobileDevice shadow, whose static fields script what starting the HIPRI feature and asking for a
 * route answer. setUp resets those statics and marks the HIPRI network disconnected but available,
 * so every test starts on the same device and may call setUp again to start over. Callbacks report
 * through routeCb, which fills result. route() starts a callback and waits for result to be set,
 * so a test must null result before its next route().
 */
package com.elvovia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.Backend;
import com.elvovia.base.callback.HipriEnableRouteCallback;
import com.elvovia.util.NetworkUtility;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MobileDevice.class)
public class MobileRouteTest {

	private static final int LOCALHOST = 0x0100007f;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Null until a callback fires; Backend.await loops poll it.
	 */
	private Object[] result;

	/**
	 * Its name goes to HipriEnableRouteCallback as the string "routeCb". Slots: 0 the url argument
	 * (the first test expects a bare host there), 1 the ip, 2 the status code, 3 the message.
	 */
	public void routeCb(String url, Integer ip, AjaxStatus status) {
		result = new Object[] { url, ip, status.getCode(), status.getMessage() };
	}

	/**
	 * Detailed state follows state: CONNECTED maps to CONNECTED, any other state to DISCONNECTED.
	 * The available flag is what the failure cases set to false to make enabling fail.
	 */
	private static NetworkInfo hipri(NetworkInfo.State state, boolean available) {
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		return ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE_HIPRI, 0, available, state);
	}

	/**
	 * Starting HIPRI answers 1 and brings the network up connected, and routes succeed. The
	 * network begins disconnected, so every callback has to start the feature.
	 */
	@Before
	public void setUp() {
		MobileDevice.startResult = 1;
		MobileDevice.whenStarted = hipri(NetworkInfo.State.CONNECTED, true);
		MobileDevice.routeResult = true;
		MobileDevice.routes.clear();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, hipri(NetworkInfo.State.DISCONNECTED, true));
	}

	/**
	 * Uses a 10000 ms timeout and blocks until routeCb has filled result.
	 */
	private void route(String... urls) throws Exception {
		new HipriEnableRouteCallback(context, Arrays.asList(urls), this, "routeCb", 10000).async();
		Backend.await(() -> result != null);
	}

	/**
	 * Expects one route request per URL, both for LOCALHOST, while result reports the first host.
	 * The port in the first URL is dropped.
	 */
	@Test
	public void routesEachHostOverMobile() throws Exception {
		route("http://localhost:8080/a", "http://backend.example/b");
		assertEquals("localhost", result[0]);
		assertEquals(LOCALHOST, result[1]);
		assertEquals(Arrays.asList(LOCALHOST, LOCALHOST), MobileDevice.routes);
	}

	/**
	 * Cases fail at different steps: a refused route; a host that cannot be resolved, which gives
	 * code -1 before any route is asked for; HIPRI unavailable; and no HIPRI network at all, where
	 * the NetworkUtility helpers also return false.
	 */
	@Test
	public void routeFailures() throws Exception {
		MobileDevice.routeResult = false;
		route("http://localhost/");
		assertEquals("failed to request route", result[3]);

		result = null;
		route("http://nowhere.invalid/");
		assertEquals("ip lookup failed", result[3]);
		assertEquals(-1, result[2]);

		result = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, hipri(NetworkInfo.State.DISCONNECTED, false));
		route("http://localhost/");
		assertEquals("3g enable failed", result[3]);

		// a device without a mobile radio
		result = null;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, null);
		route("http://localhost/");
		assertEquals("3g enable failed", result[3]);
		assertFalse(NetworkUtility.enable3G(context));
		assertFalse(NetworkUtility.forceMobileConnectionForAddress(context, 42));
		assertFalse(NetworkUtility.forceMobileConnectionForAddress(context, "localhost"));
	}

	/**
	 * With whenStarted null the network never comes up, so the 200 ms timeout ends the wait with a
	 * null ip and code -1.
	 */
	@Test
	public void silenceTimesOut() throws Exception {
		MobileDevice.whenStarted = null;
		new HipriEnableRouteCallback(context, "http://localhost/", this, "routeCb", 200).async();
		Backend.await(() -> result != null);
		assertNull(result[1]);
		assertEquals(-1, result[2]);
		// the network comes up at last, so the work ends and frees the worker
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, hipri(NetworkInfo.State.CONNECTED, true));
		Thread.sleep(1000);
	}

	/**
	 * Passing an int asks for that address as given. Passing a URL first reduces it to a host and
	 * looks it up, which gives the routes [42, LOCALHOST].
	 */
	@Test
	public void networkUtility() throws Exception {
		assertTrue(NetworkUtility.enable3G(context));
		// already connected: the route is still asked for
		assertTrue(NetworkUtility.forceMobileConnectionForAddress(context, 42));
		assertTrue(NetworkUtility.forceMobileConnectionForAddress(context, "http://localhost:8080/x?y"));
		assertEquals(Arrays.asList(42, LOCALHOST), MobileDevice.routes);
		setUp();
		assertTrue(NetworkUtility.forceMobileConnectionForAddress(context, "http://localhost:8080/x?y"));
		setUp();
		// Pre-seeding routes shows the new request is appended after existing entries.
		MobileDevice.routes.add(LOCALHOST);
		assertTrue(NetworkUtility.forceMobileConnectionForAddress(context, 42));
		assertEquals(Arrays.asList(LOCALHOST, 42), MobileDevice.routes);

		setUp();
		// A start answer of -1 makes the call fail. An answer of 0 succeeds, yet no route is asked
		// for.
		MobileDevice.startResult = -1;
		assertFalse(NetworkUtility.forceMobileConnectionForAddress(context, "localhost"));
		setUp();
		MobileDevice.startResult = 0;
		assertTrue(NetworkUtility.forceMobileConnectionForAddress(context, "localhost"));
		assertTrue(MobileDevice.routes.isEmpty());

		// The scheme, port, path and query are stripped. A bare address followed by a path keeps
		// only the address.
		assertEquals("shop.example", NetworkUtility.extractAddressFromUrl("https://shop.example:8443/a/b?c=d"));
		assertEquals("10.0.0.1", NetworkUtility.extractAddressFromUrl("10.0.0.1/x"));
		assertEquals(LOCALHOST, NetworkUtility.lookupHost("127.0.0.1"));
		assertEquals(-1, NetworkUtility.lookupHost("nowhere.invalid"));
		String ip = NetworkUtility.getIP();
		// getIP may be null; otherwise it must be one of the local addresses, and that list never
		// holds loopback.
		assertTrue(ip == null || NetworkUtility.getLocalIpAddresses().contains(ip));
		assertFalse(NetworkUtility.getLocalIpAddresses().contains("127.0.0.1"));
	}
}
