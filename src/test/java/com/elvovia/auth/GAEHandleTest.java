/*
 * Tests sign-in through the auth handle against the test backend. The handle trades the device
 * account's token for a session, stores it with admin and mid entries in the default preferences,
 * and then adds it to network URLs as a sid parameter and to cache URLs as a fragment. Expiry is
 * judged from the answer code, and a failed sign-in reaches the ajax callback as code -102 with a
 * reason message.
 */
package com.elvovia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elvovia.Backend;
import com.elvovia.base.BaseActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GAEHandleTest {

	private Activity act;
	private AccountManager am;
	/**
	 * A one-element array, so the anonymous callback can record the status and the test can poll
	 * it.
	 */
	private final AjaxStatus[] done = new AjaxStatus[1];

	@Before
	public void setUp() throws Exception {
		// Tells the test backend about the token and account name used by the tests below.
		Backend.start().account("auth-token-1", "admin@shop.example");
		act = Robolectric.setupActivity(Activity.class);
		am = AccountManager.get(act);
	}

	/**
	 * Adds a device account to the shadow AccountManager and sets its token of type "ah".
	 */
	private Account account(String name, String authToken) {
		Account acc = new Account(name, "com.google");
		shadowOf(am).addAccount(acc);
		am.setAuthToken(acc, "ah", authToken);
		return acc;
	}

	private void ajax(GAEHandle handle) {
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				done[0] = status;
			}
		};
		// Sends one request through the handle; the callback stores its status in done.
		new AQuery(act).auth(handle).ajax(BaseActivity.SECURE + "/z/json/startup.json", JSONObject.class, cb);
	}

	@Test
	public void signsInThroughTheCookieAndCarriesTheSession() throws Exception {
		account("admin@shop.example", "auth-token-1");
		GAEHandle handle = new GAEHandle(act, BaseActivity.SECURE, "admin@shop.example");
		// A fresh handle with no stored session starts out signed out.
		assertFalse(handle.authenticated());
		ajax(handle);
		Backend.await(() -> done[0] != null);
		assertEquals(200, done[0].getCode());
		assertTrue(handle.authenticated());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		String sid = prefs.getString("t6.auth.token", null);
		assertNotNull(sid);
		assertEquals("true", prefs.getString("t6.auth.admin", null));
		assertNotNull(prefs.getString("t6.auth.mid", null));
		// The session goes into the query with ? or &, whichever the URL needs, and into the
		// fragment for the cache key.
		assertEquals("http://h/a?sid=" + sid, handle.getNetworkUrl("http://h/a"));
		assertEquals("http://h/a?b=1&sid=" + sid, handle.getNetworkUrl("http://h/a?b=1"));
		assertEquals("http://h/a#" + sid, handle.getCacheUrl("http://h/a"));
		// a new handle starts from the stored session
		assertTrue(new GAEHandle(act, BaseActivity.SECURE, "admin@shop.example").authenticated());
	}

	@Test
	public void expiryAndReauth() throws Exception {
		account("admin@shop.example", "auth-token-1");
		// the app starts again with a stored session, which the server no longer takes
		PreferenceManager.getDefaultSharedPreferences(act).edit().putString("t6.auth.token", "expired-session").commit();
		GAEHandle handle = new GAEHandle(act, BaseActivity.SECURE, "admin@shop.example");
		assertTrue(handle.authenticated());
		// 401 and 403 count as expiry; other codes, such as 500, do not.
		assertTrue(handle.expired(null, new AjaxStatus(401, "")));
		assertTrue(handle.expired(null, new AjaxStatus(403, "")));
		assertFalse(handle.expired(null, new AjaxStatus(500, "")));
		// AQuery asks for reauth on its network thread
		Future<Boolean> reauth = Executors.newSingleThreadExecutor().submit(() -> handle.reauth(null));
		// Waiting on the future while running the main looper lets any work that reauth posts to
		// the main thread run.
		Backend.await(reauth::isDone);
		assertTrue(reauth.get());
		String sid = PreferenceManager.getDefaultSharedPreferences(act).getString("t6.auth.token", null);
		// Reauth replaced the stored session, and the URLs now carry the new one.
		assertNotEquals("expired-session", sid);
		assertEquals("http://h/a?sid=" + sid, handle.getNetworkUrl("http://h/a"));
	}

	@Test
	public void rejectedTokenFails() throws Exception {
		account("user@shop.example", "unknown-token");
		// held here: the login answer reaches the handle only weakly
		GAEHandle handle = new GAEHandle(act, BaseActivity.SECURE, "user@shop.example");
		ajax(handle);
		Backend.await(() -> done[0] != null);
		// -102 with the message "rejected" is how an unknown token is reported.
		assertEquals(-102, done[0].getCode());
		assertEquals("rejected", done[0].getMessage());
		assertFalse(handle.authenticated());

		// the stored account is no longer on the device
		done[0] = null;
		// An account name that is absent from the device fails with the same code.
		ajax(new GAEHandle(act, BaseActivity.SECURE, "gone@shop.example"));
		Backend.await(() -> done[0] != null);
		assertEquals(-102, done[0].getCode());
	}

	@Test
	public void cancelledChoiceFails() throws Exception {
		account("a@shop.example", "auth-token-1");
		account("b@shop.example", "auth-token-1");
		// A null name with two accounts makes the handle ask, in a list dialog, which one to use.
		ajax(new GAEHandle(act, BaseActivity.SECURE, null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getCount());
		// Cancelling the choice fails the request with the message "cancel".
		dialog.cancel();
		Backend.await(() -> done[0] != null);
		assertEquals(-102, done[0].getCode());
		assertEquals("cancel", done[0].getMessage());
	}
}
