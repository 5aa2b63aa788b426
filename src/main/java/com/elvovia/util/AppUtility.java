/*
 * Keeps the app locale: setAppLocale changes the resources' configuration and stores the locale
 * string under "pref.locale", and patchLocale appends that stored value to URLs as a query
 * parameter.
 */
package com.elvovia.util;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.androidquery.util.AQUtility;

import java.util.Locale;

public class AppUtility {

	public static String patchLocale(String url){		
		String locale = PrefUtility.get("pref.locale", "en");		
		// A "?" at index 0 counts as absent. "a?b" becomes "a?b&locale=en"; "a" becomes
		// "a?locale=en".
		if(url.indexOf("?") > 0){
			url += "&locale=" + locale;
		}else{
			url += "?locale=" + locale;
		}		
		return url;		
	} 
	
	public static Locale makeLocale(String locale){
		// "zh_TW" splits into language and country, while three or more parts return null.
		// String.valueOf makes a null argument the language "null".
		String[] locales = String.valueOf(locale).split("_");
		Locale nlocale = null;
		if(locales.length == 1){
			nlocale = new Locale(locales[0]);
			
		}else if(locales.length == 2){
			nlocale = new Locale(locales[0], locales[1]);
			
		}
		return nlocale;
	}
	
	private static void persistLocale(Locale locale){
		AQUtility.debug("persistLocale", locale.toString());
		PrefUtility.put("pref.locale", locale.toString());
	}
	
	public static void setAppLocale(Application app, Locale locale){
				
		Resources res = app.getBaseContext().getResources();		
		Configuration config = res.getConfiguration();		
		config.locale = locale;
		
		// Persisting happens before updateConfiguration pushes the config changed in place above.
		persistLocale(locale);		
		res.updateConfiguration(config, res.getDisplayMetrics());
		
	}
	
	public static Locale getAppLocale(Application app){
		Resources res = app.getBaseContext().getResources();		
		Configuration config = res.getConfiguration();
		return config.locale;
	}
	
	public static String getDefaultLocale(){
		String lang = Locale.getDefault().getLanguage();
        // Any language code containing "zh" becomes "zh_TW", and everything else becomes "en", in
        // the underscore form makeLocale parses.
        if(lang.contains("zh")){
        	lang = "zh_TW";
        }else{
        	lang = "en";
        }
        return lang;
	}
}
