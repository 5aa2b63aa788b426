/*
 * Writes intents, bundles and the calling method to the AQuery debug log; an intent is logged
 * through its extras bundle.
 */
package com.elvovia.util;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.util.AQUtility;

import java.util.LinkedHashMap;
import java.util.Map;

public class DebugUtility {
	
	public static void debug(String key, Intent in){
		
		if(in == null){
			AQUtility.debug(key, "null");
		}else{
			debug(key, in.getExtras());
		}
	}
	
	public static void debug(String key, Bundle extras){
		if(extras != null){
			// A LinkedHashMap keeps the keys in the bundle's iteration order in the logged map.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (String k : extras.keySet()) {
				Object value = extras.get(k);
				map.put(k, value);
			}
			
			AQUtility.debug(key, map);
		} else {
			AQUtility.debug(key, "null");
		}
	}
	
	public static void debugCaller(String tag){
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        // Reads a fixed stack depth. On Android, frames 0 to 2 are the VM stack call,
        // Thread.getStackTrace and this method, so frame 3 is whoever called debugCaller.
        StackTraceElement stackTraceElement = stes[3];
        String method = stackTraceElement.getMethodName();
        String filename = stackTraceElement.getFileName();
        
        AQUtility.debug(tag, filename+":"+method);
		
	}
	
}
