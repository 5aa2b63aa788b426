/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves. It sends nothing: each hit
 * is written to the log under the tag "EasyTracker".
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendView(String page) {
		Log.i("EasyTracker", "view " + page);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		Log.i("EasyTracker", "timing " + category + " " + intervalInMilliseconds + " " + name + " " + label);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("EasyTracker", "event " + category + " " + action + " " + label + " " + value);
	}
}
