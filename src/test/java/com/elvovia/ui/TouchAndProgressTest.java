/*
 * Tests SensitiveTouchListener's click rules and ProgressBarWrapper's batching of download
 * progress on bare Robolectric views. touch() builds a MotionEvent with the given down and event
 * times at the origin and hands it straight to the listener, so timing comes from event times. The
 * exception is the cancel case, which uses the main looper clock. clicks counts each time the
 * listener's click action runs.
 */
package com.elvovia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchAndProgressTest {

	private int clicks;
	private final View view = new View(RuntimeEnvironment.getApplication());
	private final SensitiveTouchListener listener = new SensitiveTouchListener(v -> clicks++);

	private void touch(int action, long down, long time) {
		listener.onTouch(view, MotionEvent.obtain(down, time, action, 0, 0, 0));
	}

	/**
	 * A move 100 ms into a held press gives no click, but a move at 400 ms does. The later up adds
	 * nothing, because a gesture clicks at most once. A separate quick tap with its up at 50 ms
	 * clicks on the up.
	 */
	@Test
	public void clicksOnceAGestureOnUpOrHeldMove() {
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_MOVE, 0, 100);
		assertEquals(0, clicks);
		touch(MotionEvent.ACTION_MOVE, 0, 400);
		assertEquals(1, clicks);
		touch(MotionEvent.ACTION_UP, 0, 500);
		assertEquals(1, clicks);

		touch(MotionEvent.ACTION_DOWN, 5000, 5000);
		touch(MotionEvent.ACTION_UP, 5000, 5050);
		assertEquals(2, clicks);
	}

	/**
	 * A down 300 ms after a tap counts as a click on the down itself.
	 */
	@Test
	public void quickSecondDownClicks() {
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_UP, 0, 50);
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		assertEquals(2, clicks);
		// a second down after a second is no double tap
		touch(MotionEvent.ACTION_DOWN, 2000, 2000);
		assertEquals(2, clicks);
	}

	@Test
	public void cancelInPlaceClicksLater() {
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_CANCEL, 0, 50);
		assertEquals(0, clicks);
		// The cancel does not click at once. A click follows after the main looper has run 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, clicks);
	}

	@Test
	public void downloadProgressIsBatchedByHalfAPercent() {
		ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal);
		SeekBar seek = new SeekBar(RuntimeEnvironment.getApplication());
		ProgressBarWrapper wrapper = new ProgressBarWrapper(bar, seek);
		// With max 1000, half a percent is 5 units. Increments of 2 stay hidden at totals 2 and 4
		// and are shown at 6, the first total of at least 5. They go to the bar and to the seek
		// bar's secondary progress, while its primary progress is set only by setProgress.
		wrapper.setMax(1000);
		wrapper.incrementDownloadProgressBy(2);
		wrapper.incrementDownloadProgressBy(2);
		assertEquals(0, bar.getProgress());
		wrapper.incrementDownloadProgressBy(2);
		assertEquals(6, bar.getProgress());
		assertEquals(6, seek.getSecondaryProgress());
		assertEquals(0, seek.getProgress());
		wrapper.setProgress(10);
		assertEquals(10, seek.getProgress());
	}
}
