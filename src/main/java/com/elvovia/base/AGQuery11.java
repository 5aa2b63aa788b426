/*
 * Adds helpers for API 11 and later to the self-typed AGQuery chain, each returning self() for
 * further calls. The flash methods run a looping alpha animation and keep it in the view's tag,
 * plain or keyed, so a later call can find it and end it. Others dim the system bars, set a
 * vibrating or sensitive touch listener, and set a proxy from the current Wi-Fi state. Devices
 * below API 11 skip lowProfile.
 */
package com.elvovia.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.elvovia.base.data.Wifi;
import com.elvovia.ui.SensitiveTouchListener;
import com.elvovia.util.VibrateUtility;
import com.elvovia.util.WifiUtility;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

@SuppressLint("NewApi")
public abstract class AGQuery11<T extends AGQuery11<T>> extends AGQuery8<T> {

	public AGQuery11(View root) {
		super(root);
	}

	public AGQuery11(Activity act) {
		super(act);
	}

	public AGQuery11(Context context) {
		super(context);
	}

	public AGQuery11(Activity act, View root) {
		super(act, root);
	}
	
	/*
	 * API 11 common
	 */
	
	@SuppressLint("NewApi")
	public T lowProfile(Activity act) {

		if (AQuery.SDK_INT < 11) {
			return self();
		}
		
		int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		
		try {
			act.getWindow().getDecorView().setSystemUiVisibility(flag);
		} catch (IllegalStateException e) {

		} catch (Exception e) {
			AQUtility.report(e);
		}
		
		return self();
	}
	
	/**
	 * Fades alpha from 1.0 to scale and back, one second each way, without end: with scale 0.5 the
	 * view dims to half over a second and then brightens again. The listener puts alpha back to
	 * 1.0 when the animation stops, so the view is not left faded.
	 */
	private Animator getAnimFlash(float scale){
		
		ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(getView(), "alpha", 1.0f, scale);

		animFadeIn.setRepeatCount(ObjectAnimator.INFINITE);
		animFadeIn.setInterpolator(new AccelerateInterpolator());
		animFadeIn.setRepeatMode(ObjectAnimator.REVERSE);
		animFadeIn.setDuration(1000);
		animFadeIn.addListener(new AnimatorListenerAdapter(){

			@Override
			public void onAnimationCancel(Animator animation) {					
				getView().setAlpha(1.0f);
			}

			@Override
			public void onAnimationEnd(Animator anim) {									
				getView().setAlpha(1.0f);
			}			
			
		});
		
		return animFadeIn;
	}
	
	public T flash(float scale){
		Animator anim = getAnimFlash(scale);
		// The animator replaces the view's plain tag so clearAnimator can later find it.
		tag(anim);
		
		anim.start();
		
		return self();
	}
	
	public T flash(int key, float scale){
		
		Animator anim = getAnimFlash(scale);
		tag(key, anim);
		
		anim.start();
		
		return self();
	}
	
	public T flash(boolean flash){
		return flash(flash, 0.5f);
	}
	
	/**
	 * Any earlier animator is ended first so flashes do not stack; false only stops the current
	 * one.
	 */
	public T flash(boolean flash, float scale){
		clearAnimator(null);
		
		if(flash && view != null){
			flash(scale);
		}
			
		return self();
	}

	public T flash(int key, boolean flash){
		clearAnimator(key);
		
		if(flash && view != null){
			flash(key, 0.5f);
		}
			
		return self();
	}
	
	/**
	 * Turning vibration off clears every touch listener on the view, including one set by
	 * sensitiveClicked.
	 */
	public T vibrate(boolean b){
		
		if(b){
			VibrateUtility.setVibrate(getView());
		}else{
			getView().setOnTouchListener(null);
		}
		
		return self();
	}
	
	
	/**
	 * A null key means the plain tag. end() is used so onAnimationEnd restores full alpha.
	 */
	private void clearAnimator(Integer key){
		if(view == null){
			return;
		}
		Object tag = getView().getTag();
		
		if(key != null){
			tag = getView().getTag(key);
		}
				
		if(tag instanceof Animator){
			Animator anim = (Animator) tag;
			if(anim != null){
				anim.end();
			}
		}
	}
	
	private Wifi wifi;
	
	/**
	 * Only a connected Wi-Fi is used, and a proxy is set only when it has a proxy host and no
	 * mirror host.
	 */
	public T proxy(Wifi wifi){
		
		if(wifi != null && wifi.isConnected()){
			this.wifi = wifi;
			String phost = wifi.getPhost();
			// With a mirror host the content comes through the mirror, and no proxy is needed.
			String mhost = wifi.getMhost();
			if(phost != null && mhost == null){
				proxy(wifi.getPhost(), wifi.getPport());
			}
		}
		
		return self();	
	}
	
	public T proxy(){
		Wifi wifi = WifiUtility.getLastWifi();
		return proxy(wifi);
	}
	
	
	/**
	 * The click listener is wrapped in a touch listener, which replaces any touch listener already
	 * on the view.
	 */
	public T sensitiveClicked(View.OnClickListener listener){	
		if(view != null){
			view.setOnTouchListener(new SensitiveTouchListener(listener));
		}
		
		return self();
	}
	
}
