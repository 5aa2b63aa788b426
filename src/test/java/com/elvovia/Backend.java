package com.elvovia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.stub.BackendServer;
import com.elvovia.util.PrefUtility;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

/**
 * Test helper: the backend stand-in on the port of the app's settings, and a wait that runs the
 * main looper until a condition holds.
 */
public class Backend {

	private static BackendServer server;

	public static synchronized BackendServer start() throws Exception {
		if (server == null) {
			server = new BackendServer(URI.create(PrefUtility.getSecure()).getPort(), new File("stubs/backend"));
		}
		return server;
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
