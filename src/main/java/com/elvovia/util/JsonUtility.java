/*
 * Reads values out of org.json structures: a string along a path of keys, an array as a typed
 * list, and an object's entries copied into a map the caller supplies.
 */
package com.elvovia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtility
{
	/**
	 * Every name but the last steps into a nested object, and an array step takes its first
	 * element; for example "a","b" on {"a":[{"b":"x"}]} gives "x". Needs at least one name, since
	 * the last one is read by index.
	 */
	public static String getString(JSONObject jo, String... names)
	{
		String s = null;
		for(int i = 0; i < names.length - 1; i++)
		{
			Object o = jo.opt(names[i]);
			if(o instanceof JSONObject)
			{
				jo = (JSONObject)o;
			}
			else if(o instanceof JSONArray)
			{
				jo = ((JSONArray)o).optJSONObject(0);
			}
			else
			{
				// A missing step, or one that holds no object, ends the path.
				jo = null;
			}
			if(jo == null)
			{
				return s;
			}
		}
		// optString with a null default makes a missing final key return null rather than an empty
		// string.
		s = jo.optString(names[names.length - 1], null);
		return s;
	}
	
	public static <T> List<T> getList(Class<T> cls, JSONArray ja)
	{
		List<T> result;
		// A null or empty array yields the shared immutable empty list, so callers must not add to
		// it.
		if(ja == null || ja.length() == 0)
		{
			result = Collections.emptyList();
		}
		else
		{
			result = new ArrayList<T>();
			if(ja != null)
			{
				for(int i = 0; i < ja.length(); i++)
				{
					// The cast is unchecked, so an element of the wrong type fails only when the
					// caller reads it as T.
					result.add((T)ja.opt(i));
				}
			}
		}
		return result;
	}

	/**
	 * Keys are cast to T and values to K without checks; an existing entry in the map with the
	 * same key is overwritten.
	 */
	public static <T, K> void getMap(Map<T, K> map, JSONObject jo) throws JSONException
	{
		for (Iterator keys = jo.keys(); keys.hasNext();)
		{
			T key = (T)keys.next();
			K value = (K)jo.get(String.valueOf(key));
			map.put(key, value);
		}
	}

	/**
	 * Mapa z wartościami typu String.
	 */
	public static void getStringMap(Map<String, String> map, JSONObject jo) throws JSONException
	{
		for (Iterator keys = jo.keys(); keys.hasNext();)
		{
			String key = (String) keys.next();
			Object value = jo.get(String.valueOf(key));
			String result = null;
			// Numbers, nested objects and JSONObject.NULL are stored as null, so the key is still
			// present in the map.
			if (value instanceof String)
			{
				result = (String) value;
			}
			map.put(key, result);
		}
	}
}
