/*
 * Signs in to an App Engine backend with one of the device's Google accounts and keeps the
 * resulting session id. An account is taken from the given email or picked in a dialog, an "ah"
 * token for it is fetched by a background Task, and ajaxGAECookie trades that token at host's
 * /_ah/login for an ACSID or SACSID cookie. cookieCb passes the cookie to ajaxLogin, and loginCb
 * turns the JSON answer into the session token and stores it in default shared preferences. The
 * token is then added as sid to each network URL, 401 or 403 counts as expired, and reauth repeats
 * the exchange while blocking. cookieCb and loginCb are reached by name through weakHandler, so
 * renaming them breaks the chain.
 */
package com.elvovia.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elvovia.base.MainApplication;
import com.androidquery.AQuery;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GAEHandle extends AccountHandle implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	
	/**
	 * Preference key read and written only by getToken and storeToken, separate from the session
	 * token under T6_TOKEN.
	 */
	private static final String GAE_TOKEN = "aq.gae.token";
	
	/**
	 * Keys under which storeCredential saves the login result; values are strings, so the member
	 * id and admin flag are stored as text such as "42" and "true".
	 */
	private static final String T6_TOKEN = "t6.auth.token";
	private static final String T6_MID = "t6.auth.mid";
	private static final String T6_USER = "t6.auth.user";
	private static final String T6_PASSWORD = "t6.auth.password";
	private static final String T6_ADMIN = "t6.auth.admin";
	
	private Activity act;
	private AccountManager am;
	private String type;
	private String token;
	private String host;
	private String email;
	
	private Account[] accs;
	private Account acc;
	
	/**
	 * The email "aq.account" stands for the account chosen earlier in the dialog. The token is
	 * read from preferences through the application context, so a session stored before a restart
	 * counts as authenticated at once.
	 */
	public GAEHandle(Activity act, String host, String email){
		
		this.type = "ah";
		
		if("aq.account".equals(email)){
			email = getActiveAccount(act);
		}
		
		this.act = act;
		this.host = host;
		this.email = email;
		
		am = AccountManager.get(act);		
		token = fetchPref(T6_TOKEN);
	}
	
	
	/**
	 * With a known email the matching account is used, and a missing account fails with code -102;
	 * without one the user picks an account from a dialog.
	 */
	protected void auth(){
		
		if(email != null){
			
			Account acc = findAccount();
			
			if(acc != null){
				auth(acc);
			}else{
				failure(act, -102, "no account");
			}
			
		}else{
			accountDialog();
		}
	}
	
	/**
	 * The device's Google account named by email, or null when there is none.
	 */
	private Account findAccount(){
		
		Account[] accs = am.getAccountsByType("com.google");
		
		for(int i = 0; i < accs.length; i++ ){
			Account acc = accs[i];
			if(acc.name.equals(email)){
				return acc;
			}
		}
		
		return null;
	}
	
	private String getToken() {
		return PreferenceManager.getDefaultSharedPreferences(act).getString(GAE_TOKEN, null);
	}
	
	private static String fetchPref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).getString(key, null);
	}
	
	private void storeToken(String token) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(act).edit();
		edit.putString(GAE_TOKEN, token);
		AQUtility.apply(edit);
	}
	
	public static void storeCredential(String user, String password, Long mid, String token, boolean admin) {
		storePref(T6_MID, mid.toString());
		storePref(T6_TOKEN, token);
		storePref(T6_USER, user);
		storePref(T6_PASSWORD, password);
		storePref(T6_ADMIN, admin+"");
	}
	
	private static void storePref(String key, String value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
		edit.putString(key, value);
		AQUtility.apply(edit);
	}
	
	/**
	 * Runs on a network thread, because blockingGetAuthToken and the blocking ajax calls must not
	 * run on the main thread. A null email leaves acc null, so the result is false.
	 */
	public boolean reauth(AbstractAjaxCallback<?, ?> cb){
		
		// After a restart the session comes from the stored token, and the account from the email.
		if(acc == null){
			acc = findAccount();
		}
		
		if(acc == null){
			return false;
		}
		
		am.invalidateAuthToken(acc.type, token);
				
		try {			
			String clientToken = am.blockingGetAuthToken(acc, type, true);
			AQUtility.debug("re token");
			// The new account token is exchanged for a new session, as in auth; this network
			// thread waits for both answers.
			token = null;
			ajaxGAECookie(clientToken);
		} catch (Exception e) {
			AQUtility.debug(e);
			token = null;
		}
		
		return token != null;
	}

	public String getType(){
		return type;
	}
	
	/**
	 * Any count other than one shows a list; with zero accounts the list is empty and only
	 * cancelling ends it, with failure. A single account is used directly and is not saved as the
	 * active account.
	 */
	private void accountDialog(){
		
		AlertDialog.Builder b = new AlertDialog.Builder(act);

		accs = am.getAccountsByType("com.google");
	
		int n = accs.length;
		
		if(n != 1){
			
			String[] choices = new String[n];
				
			for(int i = 0; i < choices.length; i++){
				choices[i] = accs[i].name;
			}
			
			b.setItems(choices, this);
			b.setOnCancelListener(this);
			AlertDialog ad = b.create();
			
			new AQuery(act).show(ad);
		
		}else{
			auth(accs[0]);
		}
		
		
	}
	
	/**
	 * which indexes the accs array filled by the last accountDialog call; the choice is saved so a
	 * later "aq.account" email resolves to it.
	 */
	public void onClick(DialogInterface dialog, int which) {
		
		Account acc = accs[which];
		AQUtility.debug("acc", acc.name);
		
		setActiveAccount(act, acc.name);
		
		auth(acc);
	}
	
	public static void setActiveAccount(Context context, String acc){		
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, unlike storePref's apply.
		spref.edit().putString("aq.account", acc).commit();
	}
	
	public static String getActiveAccount(Context context){
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
		return spref.getString("aq.account", null);
	}
	
	/**
	 * Stores acc so reauth can reuse it without a new lookup.
	 */
	private void auth(Account acc){
		this.acc = acc;
		Task task = new Task();
		task.execute();
	}
	
	private class Task extends AsyncTask<String, String, Bundle> {
		

		@Override
		protected Bundle doInBackground(String... params) {
			Bundle bundle = null;
			try {
				// Passing the activity lets the system show its own consent screen if the account
				// still needs approval; a user cancel leaves the bundle null.
				AccountManagerFuture<Bundle> future = am.getAuthToken(acc, type, null, act, null, null);
				bundle = future.getResult();
			} catch (OperationCanceledException e) {
				//canceled by user
			} catch (AuthenticatorException e) {
				AQUtility.debug(e);
			}catch(Exception e){
				AQUtility.debug(e);
			}
			
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			// A null bundle or one without a token, including a user cancel, ends as a "rejected"
			// failure.
			if (result != null && result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				String clientToken = result.getString(AccountManager.KEY_AUTHTOKEN);
												
				AQUtility.debug("gae client auth token");
				 
				ajaxGAECookie(clientToken);
				
			}else{
				failure(act, -102, "rejected");
			}
		}
	}

	public void onCancel(DialogInterface dialog) {
		failure(act, -102, "cancel");
	}
	
	/**
	 * Only 401 and 403 trigger reauth; other errors are passed through.
	 */
	public boolean expired(AbstractAjaxCallback<?,?> cb, AjaxStatus status){		
		int code = status.getCode();	
		return code == 401 || code == 403;
	}
	
	@Override
	public String getNetworkUrl(String url) {		
		if(url.contains("tastesix") && !url.contains("https://")){
			AQUtility.report(new IllegalStateException("Need https for member request!"));
		}
		
		if (url.indexOf('?') == -1) {
			url += "?";
		} else {
			url += "&";
		}

		url += "sid=" + token;
		return url;
	}

	@Override
	public String getCacheUrl(String url) {
		// The token is part of the cache key, so "u" is cached as "u#abc" and responses from
		// different sessions are kept apart.
		return url + "#" + token;
	}
	
	@Override
	public boolean authenticated() {
		return token != null;
	}
	
	private void ajaxGAECookie(String authToken) {
		String url = host + "/_ah/login?continue=http://localhost/&auth="+authToken;
		AjaxCallback<byte[]> cb = new AjaxCallback<byte[]>();
		// On the UI thread the callback arrives later on the UI thread; elsewhere block makes it
		// run before this method returns, so reauth can read token right after.
		cb.weakHandler(this, "cookieCb").uiCallback(AQUtility.isUIThread());
		AQuery aq = new AQuery(act);
		
		aq.ajax(url, byte[].class, cb);
		if(!AQUtility.isUIThread()){
			cb.block();
		}
	}
	
	
	public void cookieCb(String url, byte[] data, AjaxStatus status) {		
		
		AQUtility.debug("cookieCb", status.getCode());
		
		String cookie = null;
		List<Cookie> cookies = status.getCookies();
		// The first ACSID or SACSID cookie wins; with neither, sign-in fails as "rejected".
		for(Cookie c: cookies){
			AQUtility.debug(c.getName());
			
			String name = c.getName();
			if("ACSID".equals(name) || "SACSID".equals(name)){
				cookie = c.getValue();
				break;
			}
				
		}
		
		AQUtility.debug("cookie", cookie != null);
			
		if(cookie != null){
			AQUtility.debug("cookie");
			ajaxLogin(cookie);
		}else{
			failure(act, -102, "rejected");
		}
	}
	
	private void ajaxLogin(String gaeToken) {
		String url = host + "/api/v2/login";
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("type", "google");
		
		AQuery aq = new AQuery(act);
		
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// The value is always sent under the name SACSID, even when it came from an ACSID cookie.
		// Threading works as in ajaxGAECookie.
		cb.cookie("SACSID", gaeToken).weakHandler(this, "loginCb").uiCallback(AQUtility.isUIThread());
		
		aq.ajax(url, params, JSONObject.class, cb);
		if(!AQUtility.isUIThread()){
			cb.block();
		}
	}
	
	public void loginCb(String url, JSONObject jo, AjaxStatus status) {
		
		AQUtility.debug("loginCb", jo != null);
		// A reply without sessionId fails with code -1. memberId defaults to 0 and admin to false;
		// user and password are stored as null.
		if(jo != null && jo.has("sessionId")) {
			Long mid = jo.optLong("memberId", 0);
			String sid = jo.optString("sessionId");
			boolean admin = jo.optBoolean("admin", false);
			token = sid;
			storeCredential(null, null, mid, sid, admin);
			
			
			success(act);
		}else{
			failure(act, -1, "auth failed");
		}
	}
	
}
