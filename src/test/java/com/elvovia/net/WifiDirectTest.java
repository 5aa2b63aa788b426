/*
 * Tests the Wi-Fi Direct enable, scan, join and connect callbacks against the P2pDevice shadow,
 * whose statics script the peer list and connection info and record each connect request. setUp
 * clears WifiUtility's shared receiver state, makes a fresh channel, offers one peer named
 * "printer" and broadcasts the disabled p2p state. Broadcasts then drive each callback: p2pState
 * reports a state change, and connected() publishes a formed group. Results land in result and
 * status through groupCb, peersCb or infoCb. Tests null status and await it before reading the
 * next outcome.
 */
package com.elvovia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.Backend;
import com.elvovia.base.callback.WifiDirectConnectCallback;
import com.elvovia.base.callback.WifiDirectEnableCallback;
import com.elvovia.base.callback.WifiDirectJoinCallback;
import com.elvovia.base.callback.WifiDirectScanCallback;
import com.elvovia.util.WifiUtility;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pDevice.class)
public class WifiDirectTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private WifiP2pManager wpm;
	private WifiP2pManager.Channel ch;
	private WifiP2pDevice printer;
	private Object result;
	private AjaxStatus status;
	// held here: its scan and join callbacks reach it only weakly
	private WifiDirectConnectCallback connect;

	/**
	 * These three method names are passed as strings to the callbacks. Each parameter type matches
	 * the value that callback delivers: a group, a peer list or connection info.
	 */
	public void groupCb(String url, WifiP2pGroup group, AjaxStatus status) {
		done(group, status);
	}

	public void peersCb(String url, WifiP2pDeviceList peers, AjaxStatus status) {
		done(peers, status);
	}

	public void infoCb(String url, WifiP2pInfo info, AjaxStatus status) {
		done(info, status);
	}

	/**
	 * Sets status last, so a waiter that sees status set also sees result.
	 */
	private void done(Object value, AjaxStatus status) {
		this.result = value;
		this.status = status;
	}

	/**
	 * The main looper is idled after sending, which runs the broadcast and any listener calls
	 * posted by the shadow before the test goes on.
	 */
	private void p2pState(int state) {
		WifiUtility.checkRegisterReceiver();
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device reaches the group whose owner is this machine. */
	private void connected() throws Exception {
		// P2pDevice.info is captured when connection info is requested, so it has to be set before
		// the connection-changed broadcast asks for it.
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.groupOwnerAddress = InetAddress.getByName("localhost");
		P2pDevice.info = info;
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
	}

	@Before
	public void setUp() throws Exception {
		P2pDevice.newProcess();
		wpm = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		ch = wpm.initialize(context, Looper.getMainLooper(), null);
		printer = new WifiP2pDevice();
		printer.deviceName = "printer";
		printer.deviceAddress = "02:00:00:00:00:01";
		P2pDevice.peers = new WifiP2pDeviceList();
		P2pDevice.peers.update(printer);
		P2pDevice.connections.clear();
		P2pDevice.info = null;
		p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
	}

	/**
	 * Right after async() status is still null, so enabling from the disabled state waits for a
	 * broadcast rather than finishing at once. The second run starts with p2p already enabled.
	 */
	@Test
	public void enableReportsOnceEnabled() throws Exception {
		// the sticky disabled state heard on registering is where enabling starts, not its end
		P2pDevice.newProcess();
		context.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
		new WifiDirectEnableCallback(context, wpm, ch, 5000, this, "groupCb").async();
		assertNull(status);
		Backend.await(() -> status != null);
		assertNotNull(result);

		status = null;
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		new WifiDirectEnableCallback(context, wpm, ch, 5000, this, "groupCb").async();
		assertNotNull(result);
	}

	/**
	 * Before p2p is enabled the scan fails at once, with no await. Once enabled, a peers-changed
	 * broadcast lets it find "printer" and hand back the shadow's own list object. A name that no
	 * peer has runs out its 300 ms timeout.
	 */
	@Test
	public void scanFindsTheDeviceByName() throws Exception {
		new WifiDirectScanCallback(context, wpm, ch, "printer", 5000, this, "peersCb").async();
		assertEquals("p2p not enabled", status.getMessage());

		status = null;
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		new WifiDirectScanCallback(context, wpm, ch, "printer", 5000, this, "peersCb").async();
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		Backend.await(() -> status != null);
		assertSame(P2pDevice.peers, result);

		status = null;
		new WifiDirectScanCallback(context, wpm, ch, "camera", 300, this, "peersCb").async();
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		Backend.await(() -> status != null);
		assertEquals("scan timeout", status.getMessage());
	}

	/**
	 * The connect request for the printer's address is recorded synchronously. The result waits
	 * for the group owner to be published. Without a connection-changed broadcast the second join
	 * times out after 300 ms, even though P2pDevice.info is still set.
	 */
	@Test
	public void joinWaitsForTheGroupOwner() throws Exception {
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		new WifiDirectJoinCallback(context, wpm, ch, printer, 5000, this, "infoCb").async();
		assertEquals(Arrays.asList(printer.deviceAddress), P2pDevice.connections);
		connected();
		Backend.await(() -> status != null);
		assertEquals(InetAddress.getByName("localhost"), ((WifiP2pInfo) result).groupOwnerAddress);

		status = null;
		new WifiDirectJoinCallback(context, wpm, ch, printer, 300, this, "infoCb").async();
		Backend.await(() -> status != null);
		assertEquals("join timeout", status.getMessage());
	}

	/**
	 * The connect starts while p2p is disabled. Enabling it and then a peers change carry it
	 * through scan to a connect request, which is awaited before the group is published.
	 */
	@Test
	public void connectEnablesScansAndJoins() throws Exception {
		connect = new WifiDirectConnectCallback(context, wpm, ch, "printer", 5000, this, "infoCb");
		connect.async();
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		Backend.await(() -> !P2pDevice.connections.isEmpty());
		connected();
		Backend.await(() -> status != null);
		assertNotNull(((WifiP2pInfo) result).groupOwnerAddress);

		// a device with no peers and no connection, whose Wi-Fi Direct stays off
		status = null;
		P2pDevice.peers = new WifiP2pDeviceList();
		P2pDevice.info = null;
		p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
		// With a 300 ms timeout and a state broadcast that stays disabled, the chain stops at its
		// enable step and delivers a null result.
		connect = new WifiDirectConnectCallback(context, wpm, ch, "printer", 300, this, "infoCb");
		connect.async();
		p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
		Backend.await(() -> status != null);
		assertNull(result);
		assertEquals("wifi direct enable failed", status.getMessage());
	}
}
