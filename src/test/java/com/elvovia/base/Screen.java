/*
 * Gives BaseActivity what it needs to run in tests: a frame as content view, an empty flag, and a
 * refresh interval read from the intent. refresh and refreshUI only count their calls for the
 * tests to read back. The on-handlers append what they receive to calls, and work records the
 * thread it ran on.
 */
package com.elvovia.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A screen of an app built on BaseActivity: its handler methods keep what they are handed.
 */
public class Screen extends BaseActivity {

	public final List<Object> calls = new ArrayList<Object>();
	public boolean empty;
	public int refreshes;
	public int uiRefreshes;

	@Override
	protected int getLayout() {
		return 0;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(this);
		// Fragment tests add their pages to this id.
		frame.setId(0x7f0f0001);
		setContentView(frame);
	}

	@Override
	protected boolean isEmpty() {
		return empty;
	}

	@Override
	protected int getUIRefreshInterval() {
		// 0 when the intent has no interval extra.
		return getInteger("interval", 0);
	}

	@Override
	public void refresh() {
		refreshes++;
	}

	@Override
	protected void refreshUI() {
		uiRefreshes++;
	}

	public void onDialog(DialogInterface dialog, int which) {
		calls.add(which);
	}

	public void onText(DialogInterface dialog, String text) {
		calls.add(text);
	}

	public void onResult(Intent input, int resultCode, Intent data) {
		calls.add(input);
		calls.add(resultCode);
		calls.add(data);
	}

	public void onPhoto(String url, File photo, AjaxStatus status) {
		calls.add(photo == null ? "no photo" : photo);
	}

	public void onJson(String url, JSONObject jo, AjaxStatus status) {
		calls.add(url);
		calls.add(status);
	}

	public void onBytes(String url, byte[] data, AjaxStatus status) {
		calls.add(data);
	}

	public void work() {
		calls.add(Thread.currentThread());
	}
}
