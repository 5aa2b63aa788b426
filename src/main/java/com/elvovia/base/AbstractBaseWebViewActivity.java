/*
 * Hosts a screen built around a WebView. `init` configures the WebView's client callbacks,
 * JavaScript and zoom, then loads the URL that `start()` put in the launching intent under
 * `INTENT_INIT_URL`. Page start and finish events drive a loading indicator through
 * `refresh(boolean)`. With no swipe layout that indicator is a progress dialog; otherwise it is
 * the swipe layout's refreshing state. Subclasses supply the WebView id and error handling, and
 * may override the hooks for URL interception, zoom, JavaScript and the swipe layout.
 */
package com.elvovia.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class AbstractBaseWebViewActivity extends BaseActivity {

	private ProgressDialog progressDialog;

	/**
	 * Runs from `BaseActivity.onCreate` after the layout is set, so the WebView id resolves here.
	 * A missing or empty URL leaves the WebView blank until `openUrl` is called.
	 */
	protected void init(Bundle savedInstanceState) {
		int webviewId = getWebViewId();
		WebView webview = aq.id(webviewId).getWebView();
		initWebView(webview);
		String initUrl = getInitUrl();
		if (!TextUtils.isEmpty(initUrl)){
			openUrl(initUrl);
		}
	}
	/**
	 * Returns null when the intent lacks the extra, and `init` then skips the initial load.
	 */
	protected String getInitUrl(){
		return getString(INTENT_INIT_URL, null);
	}
	protected abstract int getWebViewId();

	public void openUrl(String url) {
		WebView webview = aq.id(getWebViewId()).getWebView();
		webview.loadUrl(url);
	}

	private static final String INTENT_INIT_URL = "intent.init.url";
	/**
	 * Read only in `initWebView` during `init`, so it has to be set before `init` runs to disable
	 * pulling.
	 */
	private boolean canPullRefresh = true;
	/**
	 * Zero means no swipe layout, and `refresh(boolean)` then uses a progress dialog instead.
	 */
	private int swipeLayoutId;

	private void initWebView(WebView webview) {
		swipeLayoutId = getSwipeLayoutId();
		if (swipeLayoutId != 0) {
			// The handler is named by string and matches the public `pulled()` method, which
			// reloads the current page.
			aq.id(swipeLayoutId).pulled(this, "pulled");
			if (!canPullRefresh) {
				aq.id(swipeLayoutId).enabled(false);
			}
		}

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// False lets the WebView load the URL itself; a subclass returns true to handle
				// the URL on its own.
				return overrideLoadUrl(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				refresh(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				refresh(false);
				// The loaded page's title replaces the activity title, and an empty title keeps
				// the previous one.
				String title = view.getTitle();
				if (!TextUtils.isEmpty(title)){
					setTitle(title);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AbstractBaseWebViewActivity.this.onError(view, errorCode, description, failingUrl);
			}

		});

		webview.setWebChromeClient(new WebChromeClient());

		webview.getSettings().setJavaScriptEnabled(isJavaScriptEnabled());

		if (isZoomEnabled()) {
			webview.getSettings().setBuiltInZoomControls(true);
			// Pinch zoom stays on while the on-screen zoom buttons are hidden.
			webview.getSettings().setDisplayZoomControls(false);
		}

	}

	protected abstract void onError(WebView view, int errorCode, String description, String failingUrl);

	/**
	 * True shows the indicator and false hides it. For example, with `swipeLayoutId` 0,
	 * `onPageStarted` shows the dialog and `onPageFinished` dismisses it.
	 */
	protected void refresh(boolean refresh) {
		if (refresh) {
			if (swipeLayoutId==0){
				// Redirects start a page again; the dialog already showing stays the only one.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(this, null, "Loading...");
				}
			}else{
				aq.id(swipeLayoutId).refreshing(true);
			}
		} else {
			if (swipeLayoutId==0){
				// The null check covers a finish event arriving when no dialog was ever created.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}else{
				aq.id(swipeLayoutId).refreshing(false);
			}
		}
	}

	public void pulled() {
		WebView webview = aq.id(getWebViewId()).getWebView();
		webview.reload();
	}

	protected boolean overrideLoadUrl(String url) {
		return false;
	}

	public void setCanPullRefresh(boolean canPullRefresh) {
		this.canPullRefresh = canPullRefresh;
	}

	protected boolean isZoomEnabled() {
		return false;
	}

	protected boolean isJavaScriptEnabled() {
		return true;
	}

	protected int getSwipeLayoutId() {
		return 0;
	}

	/**
	 * Stores `url` under `INTENT_INIT_URL` so that `getInitUrl` in the new activity finds it
	 * during `init`.
	 */
	public static void start(Context context, Class<? extends AbstractBaseWebViewActivity> cls, String url) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(INTENT_INIT_URL, url);
		context.startActivity(intent);
	}

}
