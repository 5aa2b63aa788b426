/*
 * Parses "#rgb" or "#rrggbb" strings into Android color ints, optionally prefixed by a two-digit
 * hex alpha.
 */
package com.elvovia.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtility {
	public static boolean isHexColor(String str){
		return TextUtils.isEmpty(str) ? 
				false : str.matches("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");		
	}
	
	public static int parseColor(String argb){
		return parseColor(null, argb);
	}
	
	public static int parseColor(float alpha, String rgb){
		if(alpha > 1){
			throw new IllegalArgumentException("Alpha must less than 1");
		}
		// OR-ing 0x100 forces three hex digits, and dropping the first leaves two. For alpha 0.5,
		// (int)127.5 is 127, then 0x17F, then "7F". For alpha 0, the result is "00".
		String hex = Integer.toHexString((int)(255.0F * alpha) | 0x100);
		hex = hex.substring(1);
		hex = hex.toUpperCase();
		return parseColor(hex, rgb);
	}
	
	public static int parseColor(String alpha, String rgb){
		if(!isHexColor(rgb)){
			throw new IllegalArgumentException("Invalid color code");
		}
		// An empty or null alpha leaves the plain #rrggbb form, which Color.parseColor reads as
		// opaque.
		alpha = (TextUtils.isEmpty(alpha)) ? "" : alpha;
		// The short form #abc stands for #aabbcc, which Color.parseColor takes.
		if(rgb.length() == 4){
			rgb = "#" + rgb.charAt(1) + rgb.charAt(1) + rgb.charAt(2) + rgb.charAt(2) + rgb.charAt(3) + rgb.charAt(3);
		}
		rgb = "#"+alpha+rgb.substring(1);
		return Color.parseColor(rgb);
	} 
	
}
