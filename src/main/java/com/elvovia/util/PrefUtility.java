package com.elvovia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.androidquery.util.AQUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.UUID;

/**
 * Settings of the app on its default SharedPreferences. The defaults of the app's own settings
 * ship in assets/settings.properties; a preference stored under the same key takes their place.
 */
public class PrefUtility {

	private static Properties settings;

	private static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(AQUtility.getContext());
	}

	private static String getSetting(String key) {
		if (settings == null) {
			Properties props = new Properties();
			try {
				InputStream is = AQUtility.getContext().getAssets().open("settings.properties");
				props.load(is);
				is.close();
			} catch (Exception e) {
				AQUtility.report(e);
			}
			settings = props;
		}
		return get(key, settings.getProperty(key));
	}

	public static String getServer() {
		return getSetting("server");
	}

	public static String getSecure() {
		return getSetting("secure");
	}

	public static boolean isLive() {
		return Boolean.parseBoolean(getSetting("live"));
	}

	public static boolean isTestDevice() {
		return Boolean.parseBoolean(getSetting("test_device"));
	}

	/**
	 * Made once for this installation and kept in the preferences.
	 */
	public static String getDeviceId() {
		String id = get("pref.device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			put("pref.device_id", id);
		}
		return id;
	}

	public static String get(String key, String dft) {
		return getPrefs().getString(key, dft);
	}

	/**
	 * A null value removes the key.
	 */
	public static void put(String key, String value) {
		if (value == null) {
			getPrefs().edit().remove(key).commit();
		} else {
			getPrefs().edit().putString(key, value).commit();
		}
	}

	/**
	 * The value is kept serialized, as Base64 text.
	 */
	public static void put(String key, Serializable value) {
		String text = null;
		if (value != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(value);
				oos.close();
				text = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
			} catch (Exception e) {
				AQUtility.report(e);
			}
		}
		put(key, text);
	}

	/**
	 * An absent, unreadable or other typed value gives null.
	 */
	public static <T> T getObject(Class<T> cls, String key) {
		String text = get(key, null);
		if (text == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			Object value = ois.readObject();
			ois.close();
			return cls.isInstance(value) ? cls.cast(value) : null;
		} catch (Exception e) {
			AQUtility.debug(e);
			return null;
		}
	}

	public static long getLong(String key, long dft) {
		Number value = getObject(Number.class, key);
		return value == null ? dft : value.longValue();
	}
}
