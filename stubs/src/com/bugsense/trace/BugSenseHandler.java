/*
 * Stand-in for the BugSense crash reporting service, which no registry serves. It sends nothing:
 * an exception sent in an open session is written to the log under the tag "BugSense".
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static String apiKey;

	public static void initAndStartSession(Context context, String key) {
		apiKey = key;
	}

	public static void sendException(Exception e) {
		if (apiKey == null) {
			throw new IllegalStateException("no BugSense session");
		}
		Log.e("BugSense", apiKey, e);
	}

	public static void closeSession(Context context) {
		apiKey = null;
	}
}
