/*
 * Exercises the web screen through the shadow WebView: the first URL from the "intent.init.url"
 * extra, the WebViewClient hooks that drive the refresh spinner, the title and the error dialog,
 * and also link routing and zoom settings. The client is fetched from the shadow and called by
 * hand, since Robolectric loads no real pages.
 */
package com.callavan.cake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callavan.cake.activities.WebViewActivity;
import com.elvovia.base.BaseActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * Builds and sets up the screen with the start URL in its intent extra, the way MainActivity's
	 * buttons send it.
	 */
	private WebViewActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		intent.putExtra("intent.init.url", url);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private WebView webview(WebViewActivity act) {
		return (WebView) act.findViewById(R.id.webview);
	}

	private SwipeRefreshLayout swipe(WebViewActivity act) {
		return (SwipeRefreshLayout) act.findViewById(R.id.swipe_refresh);
	}

	@Test
	public void pageLoadsTitlesPullsAndCloses() throws Exception {
		String url = BaseActivity.SECURE + "/maximscake/promotions?locale=zh";
		WebViewActivity act = open(url);
		WebView view = webview(act);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		assertTrue(swipe(act).isEnabled());

		// No page is really loaded, so the client's start and finish hooks are called directly;
		// start turns the spinner on and finish turns it off.
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		assertTrue(swipe(act).isRefreshing());
		// Puts the URL into the shadow's history before finish, which the title check below relies
		// on.
		shadowOf(view).pushEntryToHistory(url);
		client.onPageFinished(view, url);
		assertFalse(swipe(act).isRefreshing());
		assertEquals(view.getTitle(), act.getTitle().toString());

		// SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
		// fetches it to fire a pull.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe(act))).onRefresh();
		assertEquals(1, shadowOf(view).getReloadInvocations());

		// The home item of the action bar closes the screen.
		act.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(act.isFinishing());
	}

	/** A web screen of the base without a swipe layout, which shows loading in a dialog. */
	public static class NoPull extends WebViewActivity {
		@Override
		protected int getSwipeLayoutId() {
			return 0;
		}
	}

	@Test
	public void withoutPullOneLoadingDialogAtATime() {
		String url = BaseActivity.SECURE + "/maximscake/promotions?locale=zh";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoPull.class).putExtra("intent.init.url", url);
		WebView view = (WebView) Robolectric.buildActivity(NoPull.class, intent).setup().get().findViewById(R.id.webview);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// a redirect starts the page twice
		client.onPageStarted(view, url, null);
		// The second start must not open another loading dialog on top of the first, or the single
		// finish would leave one showing.
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
		// Every dialog shown during the test must be closed after that one finish.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void zoomablePageHasZoomAndNoPull() {
		// zoomable=true in the query turns on built-in zoom, hides the on-screen zoom buttons and
		// disables pull to refresh.
		WebViewActivity act = open(BaseActivity.SECURE + "/map?zoomable=true");
		assertTrue(webview(act).getSettings().getBuiltInZoomControls());
		assertFalse(webview(act).getSettings().getDisplayZoomControls());
		assertFalse(swipe(act).isEnabled());
	}

	@Test
	public void linksUnderSecureStayInAppOthersOpenBrowser() {
		WebViewActivity act = open(BaseActivity.SECURE + "/maximscake/category?locale=zh");
		WebView view = webview(act);
		WebViewClient client = shadowOf(view).getWebViewClient();

		String inner = BaseActivity.SECURE + "/maximscake/product?id=7";
		// True means the WebView itself does not load the link; a link under SECURE opens a new
		// web screen instead.
		assertTrue(client.shouldOverrideUrlLoading(view, inner));
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(inner, next.getStringExtra("intent.init.url"));
		// The current page is unchanged, because the inner link went to the new screen and not to
		// this WebView.
		assertEquals(BaseActivity.SECURE + "/maximscake/category?locale=zh", shadowOf(view).getLastLoadedUrl());

		// A host outside SECURE gets an ACTION_VIEW intent with the URL as its data, the shape
		// IntentUtility.openBrowser builds.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://maps.example.org/place"));
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://maps.example.org/place", browser.getDataString());
	}

	@Test
	public void loadErrorShowsFailureDialogWhoseOkCloses() {
		WebViewActivity act = open(BaseActivity.SECURE + "/maximscake/regions?locale=zh");
		WebView view = webview(act);
		// A host lookup failure blanks the page and opens the network failure dialog; the screen
		// stays open until OK is pressed.
		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "failed", "x");
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(act.getString(R.string.msg_network_failure), shadowOf(dialog).getMessage().toString());
		assertFalse(act.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper, so any work the click posted completes before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());
	}
}
