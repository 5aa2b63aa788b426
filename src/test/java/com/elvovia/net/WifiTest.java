/*
 * Tests the Wi-Fi enable, scan, join and connect callbacks, the WifiUtility helpers and proxy
 * routing, all against Robolectric's WifiManager shadow. setUp turns Wi-Fi on and clears
 * WifiUtility's shared receiver state, so receivers from earlier tests are gone. Tests script the
 * device with setScanResults and joined(), then start a callback. Results land in wifiCb or
 * scanCb, and await() blocks until status is set, so status is nulled before each follow-up.
 */
package com.elvovia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elvovia.Backend;
import com.elvovia.base.AGQuery;
import com.elvovia.base.callback.WifiConnectCallback;
import com.elvovia.base.callback.WifiEnableCallback;
import com.elvovia.base.callback.WifiJoinCallback;
import com.elvovia.base.callback.WifiScanCallback;
import com.elvovia.base.data.Wifi;
import com.elvovia.util.WifiUtility;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private WifiManager wm;
	private Object result;
	private AjaxStatus status;

	/**
	 * Both names are passed as strings to the callbacks. The second parameter is what each
	 * callback delivers: a profile or the WifiManager.
	 */
	public void wifiCb(String url, WifiConfiguration wc, AjaxStatus status) {
		done(wc, status);
	}

	public void scanCb(String url, WifiManager wm, AjaxStatus status) {
		done(wm, status);
	}

	private void done(Object value, AjaxStatus status) {
		this.result = value;
		this.status = status;
	}

	@Before
	public void setUp() throws Exception {
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		P2pDevice.newProcess();
	}

	/**
	 * Each Wifi gets the same code. Priority decides which one is preferred, as utilityRules
	 * shows: higher wins.
	 */
	private static Wifi wifi(String ssid, int priority) {
		Wifi wifi = new Wifi();
		wifi.setSsid(ssid);
		wifi.setCode("secret");
		wifi.setPriority(priority);
		return wifi;
	}

	/**
	 * Only SSID is set on each result. Calling this again replaces the whole list.
	 */
	private void setScanResults(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult sr = new ScanResult();
			sr.SSID = ssid;
			results.add(sr);
		}
		shadowOf(wm).setScanResults(results);
	}

	/** The device joins the network: its profile becomes the current one. */
	private WifiConfiguration joined(String ssid) {
		// Expects a profile to exist already, made by an earlier join or connect. With none,
		// getConfigBySSID would leave wc null.
		WifiConfiguration wc = WifiUtility.getConfigBySSID(wm, ssid);
		// The profile is marked current and written back. The connection info SSID is also set, so
		// that either check the callbacks make sees the join.
		wc.status = WifiConfiguration.Status.CURRENT;
		wm.updateNetwork(wc);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
		// This broadcast wakes any callback waiting on the network state.
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		return wc;
	}

	private void await() throws Exception {
		Backend.await(() -> status != null);
	}

	/**
	 * With Wi-Fi already on, the callback reports a profile with networkId -1, meaning no network
	 * is joined. When Wi-Fi is off, async() switches it on at once but reports 200 only after the
	 * WIFI_STATE_ENABLED broadcast.
	 */
	@Test
	public void enableTurnsWifiOnAndReportsTheCurrentProfile() throws Exception {
		new WifiEnableCallback(context, 5000, this, "wifiCb").async();
		await();
		assertEquals(-1, ((WifiConfiguration) result).networkId);

		status = null;
		wm.setWifiEnabled(false);
		new WifiEnableCallback(context, 5000, this, "wifiCb").async();
		assertTrue(wm.isWifiEnabled());
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		await();
		assertEquals(200, status.getCode());
	}

	/** The host's startScan answers at once with the scan results set here. */
	private int scans(List<Wifi> wifis, String... ssids) throws Exception {
		setScanResults(ssids);
		final int[] count = new int[1];
		// Counts every SCAN_RESULTS_AVAILABLE broadcast during one scan callback. It is registered
		// before the callback starts so the first scan is counted.
		BroadcastReceiver counter = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				count[0]++;
			}
		};
		context.registerReceiver(counter, new android.content.IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		status = null;
		new WifiScanCallback(context, wifis, 5000, this, "scanCb").async();
		await();
		assertSame(wm, result);
		context.unregisterReceiver(counter);
		return count[0];
	}

	/**
	 * The top-priority "shop" is visible on the first scan, so one scan is enough. When only the
	 * lower-priority "lobby" is visible, a second scan is made before settling. A null list
	 * accepts the first scan.
	 */
	@Test
	public void scanTakesTheBestWifiOnTheFirstScanElseRescans() throws Exception {
		List<Wifi> wifis = Arrays.asList(wifi("shop", 2), wifi("lobby", 1));
		assertEquals(1, scans(wifis, "shop", "other"));
		assertEquals(2, scans(wifis, "lobby", "other"));
		assertEquals(1, scans(null, "any"));
	}

	/**
	 * Each failure is reported synchronously, so status is read without await. A disabled Wi-Fi
	 * stops a join as well as a scan.
	 */
	@Test
	public void scanFailures() throws Exception {
		shadowOf(wm).setStartScanSucceeds(false);
		new WifiScanCallback(context, null, 5000, this, "scanCb").async();
		assertEquals("unable to start scan", status.getMessage());
		wm.setWifiEnabled(false);
		new WifiScanCallback(context, null, 5000, this, "scanCb").async();
		assertEquals("wifi not enabled", status.getMessage());
		new WifiJoinCallback(context, "shop", "secret", 5000, this, "wifiCb").async();
		assertEquals("wifi not enabled", status.getMessage());
	}

	/**
	 * The join creates a profile with its key in quotes and enables it, but stays silent until the
	 * device has joined. A later join with an already quoted SSID finds the same profile instead
	 * of adding a second one.
	 */
	@Test
	public void joinMakesEnablesAndConfirmsTheProfile() throws Exception {
		new WifiJoinCallback(context, "shop", "secret", 5000, this, "wifiCb").async();
		WifiConfiguration made = WifiUtility.getConfigBySSID(wm, "shop");
		assertEquals("\"secret\"", made.preSharedKey);
		assertEquals(made.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
		assertNull(status);
		joined("shop");
		await();
		assertEquals(made.networkId, ((WifiConfiguration) result).networkId);
		// the profile is reused
		new WifiJoinCallback(context, "\"shop\"", "secret", 5000, this, "wifiCb").async();
		assertEquals(1, wm.getConfiguredNetworks().size());
	}

	/**
	 * Wi-Fi starts off. Only "lobby" is visible, so it is picked over the higher-priority "shop".
	 * The test waits for its profile to exist because joined() needs it.
	 */
	@Test
	public void connectEnablesScansAndJoinsOrTimesOut() throws Exception {
		List<Wifi> wifis = Arrays.asList(wifi("shop", 2), wifi("lobby", 1));
		setScanResults("lobby");
		wm.setWifiEnabled(false);
		new WifiConnectCallback(context, wifis, 5000, this, "wifiCb").async();
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		Backend.await(() -> WifiUtility.getConfigBySSID(wm, "lobby") != null);
		WifiConfiguration wc = joined("lobby");
		await();
		assertEquals(wc.networkId, ((WifiConfiguration) result).networkId);

		// already connected: sync() returns with the result at once
		status = null;
		long start = System.currentTimeMillis();
		new WifiConnectCallback(context, wifi("lobby", 1), 5000, this, "wifiCb").sync();
		// The bound is the callback's 5000 ms timeout, so finishing under it means sync() did not
		// wait the timeout out.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(wc.networkId, ((WifiConfiguration) result).networkId);

		// seen but never joined
		status = null;
		// The network is visible but joined() is never called, so the 300 ms timeout fails the
		// connect.
		setScanResults("elsewhere");
		new WifiConnectCallback(context, wifi("elsewhere", 1), 300, this, "wifiCb").async();
		await();
		assertEquals("wifi connect failed", status.getMessage());
	}

	@Test
	public void utilityRules() throws Exception {
		Wifi a = wifi("a", 1);
		Wifi b = wifi("b", 3);
		Wifi c = wifi("c", 3);
		// getBestWifis keeps every Wifi that shares the top priority, in input order, and returns
		// null for an empty list. getBestWifi chooses only among visible SSIDs, so the
		// lower-priority a wins.
		assertEquals(Arrays.asList(b, c), WifiUtility.getBestWifis(Arrays.asList(a, b, c)));
		assertSame(a, WifiUtility.getBestWifi(Arrays.asList(a, b, c), Arrays.asList("a")));
		assertNull(WifiUtility.getBestWifis(new ArrayList<Wifi>()));

		final List<String> heard = new ArrayList<String>();
		BroadcastReceiver scans = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		};
		// Registered for scan results only, the receiver hears none of the other broadcasts. The
		// p2p state broadcast still updates isP2pEnabled through WifiUtility's shared receiver.
		WifiUtility.register(scans, Arrays.asList(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), heard);
		assertTrue(WifiUtility.isP2pEnabled());
		WifiUtility.unregister(scans);
		assertFalse(WifiUtility.isConnectedMatchSSID(wm, "nothing"));

		// a device without a mobile radio
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(WifiUtility.is3GAvailable(context));
		assertFalse(WifiUtility.isMobileConnected(context));
	}

	@Test
	public void proxyOfAConnectedWifiCarriesRequests() throws Exception {
		final List<String> proxied = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back for pport. The handler
		// records each request URI and answers "{}" so the JSON callback gets a non-null object.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", ex -> {
			proxied.add(ex.getRequestURI().toString());
			byte[] body = "{}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		proxy.start();
		try {
			new WifiJoinCallback(context, "shop", "secret", 5000, this, "wifiCb").async();
			joined("shop");
			// The last Wifi carries the proxy host and port. AGQuery.proxy() sends the request
			// through them, so the proxy sees the full absolute URL, as HTTP proxy requests carry
			// it.
			Wifi wifi = new Wifi(new JSONObject().put("ssid", "shop").put("phost", "localhost").put("pport", proxy.getAddress().getPort()));
			WifiUtility.setLastWifi(wifi);
			final JSONObject[] answer = new JSONObject[1];
			new AGQuery(context).proxy().ajax("http://backend.example/any", JSONObject.class, new com.androidquery.callback.AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					answer[0] = object;
				}
			});
			Backend.await(() -> answer[0] != null);
			assertEquals(Arrays.asList("http://backend.example/any"), proxied);
		} finally {
			// The server is stopped even when an assertion fails, so no listener is left behind.
			proxy.stop(0);
		}
	}
}
