package com.elvovia.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidquery.util.AQUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A push channel: one long HTTP request to the channel URL with the token, whose answer is a
 * stream of lines, each a message. The end of the stream closes the channel; a refused request or
 * a broken connection is an error. Events reach the listener on the main thread.
 */
public class ChannelAPI {

	public interface ChannelAPIEventListener {
		public void onChannelAPIOpen();

		public void onChannelAPIClosed();

		public void onChannelAPIUpdateEvent(String message);

		public void onChannelAPIError(String code, String description);
	}

	private String baseUrl;
	private String channelUrl;
	private String token;
	private ChannelAPIEventListener listener;
	private Proxy proxy = Proxy.NO_PROXY;
	private Handler handler = new Handler(Looper.getMainLooper());
	private long lastConnect;
	private int generation;
	private HttpURLConnection connection;

	/**
	 * The channel is opened at channelUrl; baseUrl is sent as the origin of the request.
	 */
	public ChannelAPI(Context context, String baseUrl, String channelUrl, String token, ChannelAPIEventListener listener, String proxyHost, String proxyPort) {
		this.baseUrl = baseUrl;
		this.channelUrl = channelUrl;
		this.token = token;
		this.listener = listener;
		if (proxyHost != null) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
		}
	}

	public long getLastConnect() {
		return lastConnect;
	}

	/**
	 * Opens the channel. A connection that was open before is replaced: the server ends it, and
	 * it reports nothing more.
	 */
	public synchronized void connect() {
		lastConnect = System.currentTimeMillis();
		final int gen = ++generation;
		new Thread(new Runnable() {

			@Override
			public void run() {
				listen(gen);
			}
		}).start();
	}

	/**
	 * Ends the channel: it reports nothing more, and its connection is dropped on a thread of its
	 * own, since dropping waits for a read in progress on the stream.
	 */
	public synchronized void close() {
		generation++;
		final HttpURLConnection c = connection;
		if (c != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					c.disconnect();
				}
			}).start();
		}
	}

	private void listen(int gen) {
		try {
			String url = channelUrl + (channelUrl.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8");
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
			connection = c;
			c.setRequestProperty("Origin", baseUrl);
			int code = c.getResponseCode();
			if (code != 200) {
				error(gen, String.valueOf(code), c.getResponseMessage());
				return;
			}
			post(gen, new Runnable() {

				@Override
				public void run() {
					listener.onChannelAPIOpen();
				}
			});
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				final String message = line;
				post(gen, new Runnable() {

					@Override
					public void run() {
						listener.onChannelAPIUpdateEvent(message);
					}
				});
			}
			reader.close();
			post(gen, new Runnable() {

				@Override
				public void run() {
					listener.onChannelAPIClosed();
				}
			});
		} catch (IOException e) {
			AQUtility.debug(e);
			error(gen, "io", e.getMessage());
		}
	}

	private void error(int gen, final String code, final String description) {
		post(gen, new Runnable() {

			@Override
			public void run() {
				listener.onChannelAPIError(code, description);
			}
		});
	}

	private synchronized void post(int gen, Runnable event) {
		if (gen == generation) {
			handler.post(event);
		}
	}
}
