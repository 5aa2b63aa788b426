package com.elvovia.base.callback;

import android.content.Intent;

/**
 * A result handler named under "aq.acb" in the request intent. AGQuery makes it with its no-arg
 * constructor when the result arrives and hands it the stored input extras.
 */
public interface ActivityCallback {

	public void onActivityResult(Intent input, int resultCode, Object handler, String method, Intent result);

}
