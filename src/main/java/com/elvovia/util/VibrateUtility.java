/*
 * Gives a short vibration on demand, or on each touch-down of a chosen view.
 */
package com.elvovia.util;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.androidquery.util.AQUtility;

public class VibrateUtility 
{
	public static void vibrate(Context context)
	{
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if(v.hasVibrator())
		{
			// Vibrates for 200 milliseconds.
			v.vibrate(200);
		}
		else
		{
			AQUtility.debug("No vibrator");
		}
	}
	
	public static void setVibrate(View view)
	{
		// Replaces any touch listener already set on the view.
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
				{
					VibrateUtility.vibrate(v.getContext());
				}
				// Returning false leaves the touch unconsumed, so the view's own click and press
				// handling still runs.
				return false;
			}
		});
	}
}
