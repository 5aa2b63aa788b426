/*
 * Home screen with three buttons that each open a site section in WebViewActivity, and a cover
 * image taken from a startup JSON feed. init wires the buttons by method name and starts the feed
 * request, and ajaxStartupCb shows the first image listed. Back asks for confirmation before
 * closing.
 */
package com.callavan.cake.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.elvovia.base.BaseActivity;
import com.androidquery.callback.AjaxStatus;
import com.callavan.cake.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	private List<String> coverImages;
	
	@Override
	protected int getLayout() {
		return R.layout.activity_main;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Handlers are named as strings, so renaming promotionsClicked or its siblings breaks the
		// binding without a compile error.
		aq.id(R.id.btn_promotions).clicked(this, "promotionsClicked");
		aq.id(R.id.btn_catalog).clicked(this, "catalogClicked");
		aq.id(R.id.btn_locations).clicked(this, "locationsClicked");
		ajaxStartup();
	}
	
	private void ajaxStartup() {
		String url = SECURE + "/z/json/startup.json";
		// The result goes to ajaxStartupCb by name, with a progress dialog shown while it loads.
		aq.progress(getProgressDialog()).ajax(url, JSONObject.class, this, "ajaxStartupCb");
	}
	
	public void ajaxStartupCb(String url, JSONObject jo, AjaxStatus status) { 
		// A failed request gives a null object, which leaves the cover image unchanged.
		if (jo != null) {
			JSONArray images = jo.optJSONArray("images");
			coverImages = new ArrayList<String>();
			
			for (int i = 0; images != null && i < images.length(); i++) {
				String imageUrl = images.optString(i);
				coverImages.add(imageUrl);
			}
			
			if (!coverImages.isEmpty()) {
				aq.id(R.id.image_cover_image).image(coverImages.get(0));
			}
		}
	}	
	
	public void promotionsClicked(View view) {
		String url = SECURE + "/maximscake/promotions?locale=zh";
		WebViewActivity.start(this, WebViewActivity.class, url);
	}
	
	public void catalogClicked(View view) {
		String url = SECURE + "/maximscake/category?locale=zh";
		WebViewActivity.start(this, WebViewActivity.class, url);
	}
	
	public void locationsClicked(View view) {
		String url = SECURE + "/maximscake/regions?locale=zh";
		WebViewActivity.start(this, WebViewActivity.class, url);
	}	
	
	@Override
	public void onBackPressed() {
		aq.dialogOkCancel(getString(R.string.msg_quit_app), this, "quitCb");
	}	
	
	public void quitCb(DialogInterface dialog, int which) {
		// BUTTON1 is the positive button, so only OK closes the screen.
		if (which == DialogInterface.BUTTON1) {
			finish();
		}
	}
}
