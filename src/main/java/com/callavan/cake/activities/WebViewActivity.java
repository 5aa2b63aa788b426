/*
 * Shows one web page and routes every link it follows: links under SECURE open in a new instance
 * of this activity, and others open in the external browser. The initial URL decides the page
 * mode, since "zoomable=true" in it turns zoom on and pull-to-refresh off. A load error blanks the
 * page and shows a dialog whose OK closes the screen.
 */
package com.callavan.cake.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.elvovia.base.AbstractBaseWebViewActivity;
import com.elvovia.util.IntentUtility;
import com.androidquery.util.AQUtility;
import com.callavan.cake.R;

public class WebViewActivity extends AbstractBaseWebViewActivity {

	@Override
	protected int getWebViewId() {
		return R.id.webview;
	}
	
	@Override
	protected int getSwipeLayoutId() {
		return R.id.swipe_refresh;
	}	

	@Override
	protected int getLayout() {
		return R.layout.activity_webview;
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		// A URL ending in "?zoomable=true" gives false here, so a zoomable page never also
		// refreshes on a pull.
		setCanPullRefresh(isPullRefreshEnable(getInitUrl()));
		super.init(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home ) {
			// finish runs, but the item is still passed on to the base class.
			finish();
		}	
		
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected boolean overrideLoadUrl(String url) {
		AQUtility.debug("override url", url);

		if (url.startsWith(SECURE)) {
			start(this, WebViewActivity.class, url);
		} else {
			IntentUtility.openBrowser(this, url);
		}
		
		// Both branches return true, reporting the link as handled by this method.
		return true;
	}
	
	@Override
	protected boolean isZoomEnabled() {
		return getInitUrl().contains("zoomable=true");
	}	
	
	private boolean isPullRefreshEnable(String url) {
		return !url.contains("zoomable=true");
	}

	@Override
	protected void onError(WebView view, int errorCode, String description, String failingUrl) {
		AQUtility.debug("errorCode", errorCode);
		// Blanking the view hides the error page behind the dialog.
		view.loadUrl("about:blank");
		showNetworkFailureDialog();
	}
	
	private void showNetworkFailureDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish(); // close activity
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way out, and it also closes the activity.
        builder.setTitle(R.string.title_network_failure)
                .setMessage(R.string.msg_network_failure)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener);

        AlertDialog dialog = builder.create();
        dialog.show();
	}	
}
