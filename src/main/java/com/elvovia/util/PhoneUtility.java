/*
 * Reads telephony details through the application context held by MainApplication: the line
 * number, or a prefixed device id.
 */
package com.elvovia.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.elvovia.base.MainApplication;
import com.androidquery.util.AQUtility;

public class PhoneUtility
{
	public static String getPhone()
	{
		String result;
		// Any exception here, such as a missing phone permission, makes the result null.
		try
		{
			TelephonyManager tm = (TelephonyManager) MainApplication.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			AQUtility.debug("tm", tm);
			if (tm == null)
			{
				result = null;
			}
			else
			{
				AQUtility.debug(tm.getDeviceId() + ":" + tm.getLine1Number() + ":" + tm.getSubscriberId() + ":"
						+ tm.getVoiceMailNumber());
				result = tm.getLine1Number();
				// An empty number is turned into null, so callers need test only for null.
				if (result != null && result.length() == 0)
				{
					result = null;
				}
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}
	
	public static String getDeviceId()
	{
		// This path has no guard; a null id becomes the text "android:null" through string
		// concatenation.
		TelephonyManager tm = (TelephonyManager) MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		return "android:" + deviceId;
	}
}
