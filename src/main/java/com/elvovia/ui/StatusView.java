/*
 * Builds a vertical, centered panel in code holding a message, a spinner and a retry button. Each
 * child is found again later by its string tag. The button's click calls a method named "refresh",
 * looked up on the handler object through AQuery. show sets all three children at once and makes
 * the panel visible.
 */
package com.elvovia.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

public class StatusView extends LinearLayout {


	public StatusView(Context context, Object handler) {
		super(context);
		init(handler);
	}

	private void init(Object handler){
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		Context context = getContext();

		TextView tv = new TextView(context);
		tv.setTag("empty_text");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		addView(tv, lp);

		ProgressBar pbar = new ProgressBar(context);
		pbar.setTag("empty_pbar");
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER;
		addView(pbar, lp2);

		Button btn = new Button(context);
		btn.setTag("empty_retry");
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp3.gravity = Gravity.CENTER;
		addView(btn, lp3);
		// The handler must have a "refresh" method that AQuery can bind to.
		new AQuery(btn).clicked(handler, "refresh");

	}

	public void setMessageSize(float dip){
		// Relies on the "empty_text" tag set in init.
		TextView tv = (TextView) findViewWithTag("empty_text");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
	}

	public void show(String text, boolean loading, String buttonText){

		TextView tv = (TextView) findViewWithTag("empty_text");
		tv.setText(text);

		View pbar = findViewWithTag("empty_pbar");
		// GONE, unlike INVISIBLE, frees the spinner's space, so the message and button close up.
		pbar.setVisibility(loading ? View.VISIBLE : View.GONE);

		Button btn = (Button) findViewWithTag("empty_retry");
		// A null buttonText hides the button, so setting null text on it has no visible effect.
		btn.setVisibility(buttonText != null ? View.VISIBLE : View.GONE);
		btn.setText(buttonText);

		setVisibility(View.VISIBLE);
	}


}
