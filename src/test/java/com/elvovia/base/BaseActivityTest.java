/*
 * Drives Screen, a BaseActivity subclass, under Robolectric and checks how the base class handles
 * errors, the empty status view, progress, intent extras, JSON validation, the periodic UI refresh
 * and tracking. Each test builds a fresh activity and reads results back from Robolectric's
 * shadows (toasts, log, main looper) and from the counters that Screen keeps. The refresh test
 * moves the main looper's clock forward by hand with idleFor, so time passes only when the test
 * says so.
 */
package com.elvovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.ui.StatusView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/**
	 * setup() runs the activity through its start-up callbacks, so init has already set the
	 * content frame by the time the test gets it.
	 */
	private Screen screen(Intent intent) {
		return Robolectric.buildActivity(Screen.class, intent).setup().get();
	}

	@Test
	public void errorsToastOrFillTheEmptyScreenWithRetry() {
		Screen act = screen(null);
		// While isEmpty is false, showError only toasts: 401 and 404 each map to their own text,
		// and the 500 given to showErrorRetry falls back to the network text.
		act.showError(new AjaxStatus(401, ""));
		assertEquals("No Permission", ShadowToast.getTextOfLatestToast());
		act.showError(new AjaxStatus(404, ""));
		assertEquals("Content Not Found", ShadowToast.getTextOfLatestToast());
		act.showErrorRetry(new AjaxStatus(500, ""));
		assertEquals("Network Failure", ShadowToast.getTextOfLatestToast());
		// An empty message shows no toast, so the latest toast is still the one from the call
		// before.
		act.showToast("");
		assertEquals("Network Failure", ShadowToast.getTextOfLatestToast());

		// Once the screen reports itself empty, showErrorRetry writes the error into the status
		// view, hides its progress bar and shows a retry button.
		act.empty = true;
		act.showErrorRetry(new AjaxStatus(404, ""));
		StatusView status = act.getStatusView();
		assertEquals("Content Not Found", ((TextView) status.findViewWithTag("empty_text")).getText().toString());
		assertEquals(View.GONE, status.findViewWithTag("empty_pbar").getVisibility());
		Button retry = (Button) status.findViewWithTag("empty_retry");
		assertEquals("Retry", retry.getText().toString());
		// The button calls refresh(), which Screen counts.
		retry.performClick();
		assertEquals(1, act.refreshes);

		// Reusing the empty view for a loading message keeps the same StatusView object and hides
		// the retry button left from the earlier error.
		act.showEmptyView("Loading", 30, true);
		assertSame(status, act.getStatusView());
		assertEquals(View.GONE, retry.getVisibility());
		// hideEmptyView both detaches the status view from its parent and drops the activity's
		// reference to it.
		act.hideEmptyView();
		assertNull(act.getStatusView());
		assertNull(status.getParent());
	}

	@Test
	public void progressIsTheEmptyViewOrADialog() {
		Screen act = screen(null);
		// getProgressDialog only builds the dialog; it is not yet showing.
		ProgressDialog dialog = act.getProgressDialog("Wait");
		assertFalse(dialog.isShowing());
		// While isEmpty is false, the default progress is a dialog.
		assertTrue(act.getProgress() instanceof ProgressDialog);
		// With isEmpty true, the status view itself becomes the progress, with its bar visible.
		act.empty = true;
		Object progress = act.getProgress("Busy");
		assertSame(act.getStatusView(), progress);
		assertEquals(View.VISIBLE, act.getStatusView().findViewWithTag("empty_pbar").getVisibility());
		act.showProgress(true);
		assertTrue(act.isBusy());
	}

	@Test
	public void intentExtrasAndValidate() throws Exception {
		// One extra for each getter; "x" is left out so the default comes back.
		Intent intent = new Intent().putExtra("s", "v").putExtra("l", 5L).putExtra("i", 6).putExtra("b", true).putExtra("o", 7.5);
		Screen act = screen(intent);
		assertEquals("v", act.getString("s", "d"));
		assertEquals("d", act.getString("x", "d"));
		assertEquals(5L, act.getLong("l", 0));
		assertEquals(6, act.getInteger("i", 0));
		assertTrue(act.getBoolean("b", false));
		// get(Class, key) returns the extra as the requested type.
		assertEquals(Double.valueOf(7.5), act.get(Double.class, "o"));

		// A status of 1 passes whether it is a string or a number; "0" and a null object both
		// fail.
		assertTrue(act.validate(new JSONObject("{\"status\":\"1\"}"), new AjaxStatus()));
		assertTrue(act.validate(new JSONObject("{\"status\":1}"), new AjaxStatus()));
		assertFalse(act.validate(new JSONObject("{\"status\":\"0\"}"), new AjaxStatus()));
		assertFalse(act.validate(null, new AjaxStatus()));
	}

	@Test
	public void uiRefreshHasAFloorAndStopsOnPause() {
		// The interval extra feeds getUIRefreshInterval, here 250 ms.
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class, new Intent().putExtra("interval", 250)).setup();
		Screen act = controller.get();
		int start = act.uiRefreshes;
		// Nothing after 900 ms, although 250 was asked for, and exactly one refresh by 1100 ms:
		// the base class waits longer than the interval it is given.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(start, act.uiRefreshes);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(start + 1, act.uiRefreshes);
		// Once paused, 5 s of looper time adds no refresh.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(start + 1, act.uiRefreshes);
		// Resuming restarts the refresh, and 1.1 s is enough for at least one more.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(act.uiRefreshes > start + 1);
	}

	@Test
	public void analyticsGoToTheTracker() {
		Screen act = screen(null);
		ShadowLog.clear();
		act.track("menu");
		act.trackEvent("shop", "buy", "cake", 2);
		act.trackTime("load", 120, "page", "home");
		// The tracker log tag is expected to hold, in order, the screen's start, the view, the
		// event and the timing, each with the values passed above; onStop then adds the stop
		// entry.
		assertEquals("start Screen", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
		assertEquals("view Screen/menu", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
		assertEquals("event shop buy cake 2", ShadowLog.getLogsForTag("EasyTracker").get(2).msg);
		assertEquals("timing load 120 page home", ShadowLog.getLogsForTag("EasyTracker").get(3).msg);
		act.onStop();
		assertEquals("stop Screen", ShadowLog.getLogsForTag("EasyTracker").get(4).msg);
	}
}
