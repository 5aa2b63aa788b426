package com.elvovia.net;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.elvovia.util.WifiUtility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Plays the device's Wi-Fi Direct, whose peer calls the host refuses: discovery succeeds, the
 * peers and the connection info (none until connected) are those given here, and each connection
 * asked for is kept.
 */
@Implements(WifiP2pManager.class)
public class P2pDevice extends ShadowWifiP2pManager {

	public static WifiP2pDeviceList peers = new WifiP2pDeviceList();
	public static WifiP2pInfo info;
	public static final List<String> connections = new ArrayList<String>();

	/** Each test is a new process: the shared receiver of WifiUtility from an earlier one is gone. */
	public static void newProcess() throws Exception {
		Field common = WifiUtility.class.getDeclaredField("commonBR");
		common.setAccessible(true);
		common.set(null, null);
		Field receivers = WifiUtility.class.getDeclaredField("receivers");
		receivers.setAccessible(true);
		((Map<?, ?>) receivers.get(null)).clear();
	}

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess());
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
	}

	@Override
	@Implementation
	protected void requestConnectionInfo(WifiP2pManager.Channel channel, final WifiP2pManager.ConnectionInfoListener listener) {
		final WifiP2pInfo current = info;
		new Handler(Looper.getMainLooper()).post(() -> listener.onConnectionInfoAvailable(current));
	}

	@Override
	@Implementation
	protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		connections.add(config.deviceAddress);
		super.connect(channel, config, listener);
	}
}
