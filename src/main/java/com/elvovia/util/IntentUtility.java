/*
 * Hands a URL to the activity that handles a plain view intent for it.
 */
package com.elvovia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtility {

	public static void openBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
}
