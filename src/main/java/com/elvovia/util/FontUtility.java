/*
 * Loads typefaces from the app's assets and keeps each in a static map keyed by asset path, so
 * later calls for the same path reuse the first Typeface; the named getters only pass fixed paths
 * to getFont.
 */
package com.elvovia.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontUtility
{
	private static Map<String,Typeface> fonts = new HashMap<String,Typeface>();

	public static Typeface getFont(Context context, String path)
	{
		Typeface result = fonts.get(path);
		if(result == null)
		{
			// Only the first request for a path reads the asset; the result is then stored.
			result = Typeface.createFromAsset(context.getAssets(), path);
			fonts.put(path, result);
		}
		return result;
	}

	public static Typeface getImpactFont(Context context)
	{
		return getFont(context, "fonts/impact.ttf");
	}

	public static Typeface getRobotoFont(Context context)
	{
		return getFont(context, "fonts/Roboto-Regular.ttf");
	}
	
	public static Typeface getRobotoLightFont(Context context)
	{
		return getFont(context, "fonts/Roboto-Light.ttf");
	}
}
