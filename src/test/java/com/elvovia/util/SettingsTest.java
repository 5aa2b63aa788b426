/*
 * Tests the stored settings helpers: AppUtility's locale choice and its patching of URLs,
 * WifiUtility's last Wi-Fi, and PrefUtility's values, defaults and shipped server settings. Each
 * case writes through the helper and reads back the result.
 */
package com.elvovia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvovia.base.data.Wifi;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void localeIsStoredAndPatchedIntoUrls() {
		Application app = RuntimeEnvironment.getApplication();
		// With the default English locale, a URL with no query gains "?locale=en".
		assertEquals("/a?locale=en", AppUtility.patchLocale("/a"));
		AppUtility.setAppLocale(app, AppUtility.makeLocale("zh_TW"));
		assertEquals(Locale.TAIWAN, AppUtility.getAppLocale(app));
		// A URL that already has a query gets the locale appended with "&".
		assertEquals("/a?b=1&locale=zh_TW", AppUtility.patchLocale("/a?b=1"));
		// a "?" at the very start does not count
		assertEquals("?x?locale=zh_TW", AppUtility.patchLocale("?x"));
	}

	@Test
	public void localeRules() {
		assertEquals(new Locale("en"), AppUtility.makeLocale("en"));
		// A code with three parts gives null rather than a Locale.
		assertNull(AppUtility.makeLocale("a_b_c"));
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINA);
			// Simplified Chinese maps to "zh_TW", and an unsupported locale such as French falls
			// back to "en". The default is restored in finally so later tests see the original.
			assertEquals("zh_TW", AppUtility.getDefaultLocale());
			Locale.setDefault(Locale.FRANCE);
			assertEquals("en", AppUtility.getDefaultLocale());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void lastWifiIsReadBack() throws Exception {
		// Nothing is stored before the first set.
		assertNull(WifiUtility.getLastWifi());
		WifiUtility.setLastWifi(new Wifi(new JSONObject("{\"id\":3,\"ssid\":\"shop\",\"phost\":\"proxy.local\",\"pport\":8080}")));
		Wifi wifi = WifiUtility.getLastWifi();
		assertEquals("shop", wifi.getSsid());
		assertEquals(8080, wifi.getPport());
	}

	@Test
	public void valuesDefaultsAndClearing() {
		assertEquals("dft", PrefUtility.get("k", "dft"));
		PrefUtility.put("k", "v");
		assertEquals("v", PrefUtility.get("k", null));
		// Storing null clears the key, so the default is returned again.
		PrefUtility.put("k", (String) null);
		assertEquals("dft", PrefUtility.get("k", "dft"));

		assertEquals(-1, PrefUtility.getLong("n", -1));
		PrefUtility.put("n", 42L);
		assertEquals(42, PrefUtility.getLong("n", -1));
		PrefUtility.put("n", Long.valueOf(7));
		assertEquals(7, PrefUtility.getLong("n", -1));
		// another type, or text that is no stored object, reads as absent
		assertNull(PrefUtility.getObject(Wifi.class, "n"));
		PrefUtility.put("t", "plain text");
		assertNull(PrefUtility.getObject(Wifi.class, "t"));
	}

	@Test
	public void shippedSettingsAndStoredOverrides() {
		// The shipped settings point both the secure and the plain server at a local port, with
		// live off and test device on.
		assertEquals("http://localhost:18765", PrefUtility.getSecure());
		assertEquals("http://localhost:18765", PrefUtility.getServer());
		assertFalse(PrefUtility.isLive());
		assertTrue(PrefUtility.isTestDevice());
		// A stored "live" value overrides the shipped false.
		PrefUtility.put("live", "true");
		assertTrue(PrefUtility.isLive());
		String id = PrefUtility.getDeviceId();
		// The device id stays the same across calls.
		assertEquals(id, PrefUtility.getDeviceId());
	}
}
