package com.elvovia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.stub.BackendServer;
import com.elvovia.util.PrefUtility;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helper: the backend stand-in on the port of the app's settings, and a wait that runs the
 * main looper until a condition holds.
 */
public class Backend {

	private static BackendServer server;
	private static BackendServer example;

	public static synchronized BackendServer start() throws Exception {
		if (server == null) {
			server = new BackendServer(URI.create(PrefUtility.getSecure()).getPort(), new File("stubs/backend"));
		}
		return server;
	}

	/** The name backend.example of MainApplication, mapped to this machine by the hosts file. */
	public static synchronized BackendServer startExample() throws Exception {
		if (example == null) {
			example = new BackendServer(80, new File("stubs/backend"));
		}
		return example;
	}

	/** Counts its steps, each moving the host's clock as far as it sleeps. */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			if (i == 1000) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
