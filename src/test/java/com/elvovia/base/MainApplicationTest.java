/*
 * Tests MainApplication through PushApp: crash reporting, GCM push registration, the channel
 * connection and the active-screen registry. setUp starts the backend server and clears what it
 * recorded, so each test reads only its own posts from backend.posted, keyed by path. Posts and
 * channel traffic complete asynchronously, so tests wait on a condition with Backend.await rather
 * than checking at once. PushApp counts channel registrations and records messages and channel
 * events, and the tests poll these.
 */
package com.elvovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.Backend;
import com.elvovia.channel.ChannelAPI;
import com.elvovia.stub.BackendServer;
import com.elvovia.util.PrefUtility;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = PushApp.class)
public class MainApplicationTest {

	private PushApp app;
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		// Robolectric created the PushApp named in @Config, and the tests call that same instance.
		app = (PushApp) RuntimeEnvironment.getApplication();
		// Posts recorded by earlier tests are cleared, so counts start from zero.
		backend = Backend.start();
		backend.posted.clear();
	}

	/**
	 * Returns the params posted to a path, or an empty list when nothing was posted there, so
	 * callers can take size() with no null check.
	 */
	private List<Map<String, String>> posted(String path) {
		List<Map<String, String>> list = backend.posted.get(path);
		return list == null ? java.util.Collections.<Map<String, String>>emptyList() : list;
	}

	@Test
	public void uncaughtExceptionIsReported() throws Exception {
		// The crash report goes to the second server from startExample, not to the one from setUp.
		BackendServer example = Backend.startExample();
		example.posted.clear();
		// the handler that was there before the app started still gets the crash after report()
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> prior = new java.util.ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> prior.add(t));
		try {
			// onCreate runs again here so that the handler it installs wraps the recording one
			// just set; the finally block restores whatever handler was there before the test.
			app.onCreate();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		assertEquals("boom", prior.get(0).getMessage());
		// The crash should give one line on the crash-report log tag and one status post with the
		// device id, EXCEPTION and the exception text.
		assertEquals(1, ShadowLog.getLogsForTag("BugSense").size());
		Backend.await(() -> example.posted.containsKey("/api/status"));
		Map<String, String> report = example.posted.get("/api/status").get(0);
		assertEquals(PrefUtility.getDeviceId(), report.get("deviceId"));
		assertEquals("EXCEPTION", report.get("status"));
		assertTrue(report.get("exception").contains("IllegalStateException: boom"));
	}

	@Test
	public void crashServiceOnlyOnLiveOrTestDevices() {
		// With test_device false and live unset, reportBugSense logs nothing; once live is true,
		// the same call logs once.
		PrefUtility.put("test_device", "false");
		MainApplication.reportBugSense(new Error("quiet"));
		assertEquals(0, ShadowLog.getLogsForTag("BugSense").size());
		PrefUtility.put("live", "true");
		MainApplication.reportBugSense(new Error("loud"));
		assertEquals(1, ShadowLog.getLogsForTag("BugSense").size());
	}

	private String register(boolean refresh) throws Exception {
		// The new entry's index is the old count, so only the post from this call is read.
		int before = posted("/api/push/register").size();
		app.registerPush(refresh);
		Backend.await(() -> posted("/api/push/register").size() > before);
		Map<String, String> params = posted("/api/push/register").get(before);
		assertEquals("gcm", params.get("method"));
		assertEquals(PrefUtility.getDeviceId(), params.get("deviceId"));
		return params.get("token");
	}

	@Test
	public void pushRegistrationReusesAValidStoredId() throws Exception {
		// A GCM callback with a 500 status and no id runs before any registration.
		app.regGcmCb("sender-1", null, new AjaxStatus(500, "SERVICE_NOT_AVAILABLE"));
		String first = register(false);
		// The token starts with PushApp's sender id.
		assertTrue(first.startsWith("sender-1:"));
		// Without refresh the stored id is reused; refresh forces a new one.
		assertEquals(first, register(false));
		assertNotEquals(first, register(true));

		String current = PrefUtility.get("registration_id", null);
		// A stored appVersion that differs from the running app invalidates the stored id, so a
		// new one is registered.
		PrefUtility.put("appVersion", 99L);
		assertNotEquals(current, register(false));

		current = PrefUtility.get("registration_id", null);
		// An expiry already past, now minus 1 ms, also invalidates the stored id.
		PrefUtility.put("onServerExpirationTimeMs", System.currentTimeMillis() - 1);
		assertNotEquals(current, register(false));
		// a failed GCM registration hands over no id: nothing is registered
		for (Map<String, String> params : posted("/api/push/register")) {
			assertNotNull(params.get("token"));
		}
	}

	private String channelToken() throws Exception {
		// the registration goes to https://backend.example, which no test can answer: the
		// stand-in is asked for the token the same way, and its answer handed to the callback
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(BaseActivity.SECURE + "/api/push/register?method=channel").openConnection();
		// The token from the register path with method=channel is passed to channelRegisterCb as
		// if it were the reply.
		String token = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("token");
		app.channelRegisterCb("url", new JSONObject().put("token", token), new AjaxStatus());
		// The wait also requires messages to be empty, so each test starts from a connected
		// channel with nothing delivered.
		Backend.await(() -> backend.connected(token) && app.messages.isEmpty());
		return token;
	}

	@Test
	public void channelDeliversMessagesUntilClosed() throws Exception {
		String token = channelToken();
		backend.send(token, "hello");
		Backend.await(() -> app.messages.contains("hello"));

		// a connection younger than an hour reconnects, and still delivers
		app.checkChannelConnection();
		Backend.await(() -> backend.connections(token) == 2);
		backend.send(token, "again");
		Backend.await(() -> app.messages.contains("again"));
		// The reconnect did not register a new channel, so the count stays 0.
		assertEquals(0, app.channelRegistrations);

		// After the server closes the channel, the closed event arrives and the next check
		// registers exactly once.
		backend.close(token);
		Backend.await(() -> app.events.contains("closed"));
		app.checkChannelConnection();
		assertEquals(1, app.channelRegistrations);
	}

	@Test
	public void oldChannelRegistersAgain() throws Exception {
		channelToken();
		// the host's wall clock can't be moved: the connection is made two hours older
		java.lang.reflect.Field channel = MainApplication.class.getDeclaredField("channel");
		channel.setAccessible(true);
		java.lang.reflect.Field last = ChannelAPI.class.getDeclaredField("lastConnect");
		last.setAccessible(true);
		// With the connection aged past the hour, the check registers a new channel instead of
		// reconnecting.
		last.set(channel.get(app), System.currentTimeMillis() - 2 * 3600000L);
		app.checkChannelConnection();
		assertEquals(1, app.channelRegistrations);
	}

	@Test
	public void newRegistrationReplacesAnIdleChannel() throws Exception {
		String first = channelToken();
		backend.send(first, "hello");
		// remove both waits for hello and takes it out, so later checks see only what arrives
		// afterwards.
		Backend.await(() -> app.messages.remove("hello"));
		// the first channel is connected and idle: ending it must not wait on its stream
		Thread.sleep(300);
		String second = channelToken();
		// stale goes to the replaced channel and fresh to the new one; only fresh may be
		// delivered.
		backend.send(first, "stale");
		backend.send(second, "fresh");
		Backend.await(() -> app.messages.contains("fresh"));
		// The pause and the idle looper give a stale message time to arrive before it is ruled
		// out.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.messages.contains("stale"));
	}

	@Test
	public void channelErrorClearsTheChannel() throws Exception {
		// An unknown token makes the channel fail with error 403, and the next check registers a
		// new channel.
		app.channelRegisterCb("url", new JSONObject().put("token", "unknown"), new AjaxStatus());
		Backend.await(() -> app.events.contains("error 403"));
		app.checkChannelConnection();
		assertEquals(1, app.channelRegistrations);
	}

	@Test
	public void httpServiceIsLeftAloneWithoutItsClass() {
		// Both calls are expected to return without throwing.
		app.startHttpService();
		app.stopHttpService();
	}

	@Test
	public void activeScreen() {
		// The active activity is static state, so it is cleared first; registering and
		// unregistering then flip isActive.
		MainApplication.unregisterActive();
		assertFalse(MainApplication.isActive());
		MainApplication.registerActiveActivity(Robolectric.buildActivity(Activity.class).get());
		assertTrue(MainApplication.isActive());
		MainApplication.unregisterActive();
		assertFalse(MainApplication.isActive());
	}
}
