/*
 * Tests the static helpers of the util package one group at a time. The groups are RSA encryption,
 * colors, a fixed-size list, debug logging, Facebook and Gravatar URLs, JSON files on external
 * storage, cached fonts, JSON paths, decimal math, phone data, time formatting, validation and
 * vibration. The Android services involved are Robolectric shadows that the tests preset or
 * inspect.
 */
package com.elvovia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void rsaRoundTrip() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key makes each ciphertext exactly 128 bytes.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		// decrypt takes URL-safe Base64 ciphertext and the URL-safe Base64 of the PKCS#8 private
		// key.
		String encoded = EncryptUtility.encode64UrlSafe(cipher.doFinal("cake for 2".getBytes("UTF-8")));
		String privateKey = EncryptUtility.encode64UrlSafe(pair.getPrivate().getEncoded());
		assertEquals("cake for 2", EncryptUtility.decrypt(encoded, privateKey));
		// URL-safe Base64 uses neither "+" nor "/", and no line breaks may appear.
		assertFalse(encoded.contains("+") || encoded.contains("/") || encoded.contains("\n"));

		// the embedded key is a 1024 bit public key: one block, new padding each time
		String first = EncryptUtility.encrypt("cake for 2");
		assertEquals(128, Base64.decode(first, Base64.URL_SAFE).length);
		// PKCS#1 v1.5 padding is random, so two encryptions of the same text differ.
		assertNotEquals(first, EncryptUtility.encrypt("cake for 2"));
		try {
			// The locally generated private key does not match the embedded public key. Decrypting
			// with it must throw BadPaddingException rather than return garbage.
			EncryptUtility.decrypt(first, privateKey);
			throw new AssertionError("another key pair");
		} catch (javax.crypto.BadPaddingException e) {
			// expected
		}
	}

	@Test
	public void colorsAndLists() {
		assertTrue(ColorUtility.isHexColor("#a1B2c3"));
		// The three-digit form counts as a color, but text without "#" does not.
		assertTrue(ColorUtility.isHexColor("#abc"));
		assertFalse(ColorUtility.isHexColor("a1b2c3"));
		// An alpha of 0.5 becomes 0x7f, since 0.5 × 255 = 127.5, which is cut to 127.
		assertEquals(Color.argb(0x7f, 0x11, 0x22, 0x33), ColorUtility.parseColor(0.5f, "#112233"));
		assertEquals(Color.rgb(0x11, 0x22, 0x33), ColorUtility.parseColor("#112233"));
		// "#abc" expands each digit, giving aa, bb and cc.
		assertEquals(Color.argb(0x7f, 0xaa, 0xbb, 0xcc), ColorUtility.parseColor(0.5f, "#abc"));
		try {
			// An alpha above 1 is rejected with IllegalArgumentException.
			ColorUtility.parseColor(2f, "#112233");
			throw new AssertionError("alpha over 1");
		} catch (IllegalArgumentException e) {
			// expected
		}

		// With room for two items, adding a third drops the oldest, so [1, 2] plus 3 becomes [2,
		// 3].
		CircularList<Integer> last = new CircularList<Integer>(2);
		last.add(1);
		last.add(2);
		last.add(3);
		assertEquals(Arrays.asList(2, 3), last);
	}

	@Test
	public void debugLogsExtras() {
		ShadowLog.clear();
		// The extras are logged as a map such as {a=1}, and a null Intent is still logged under
		// its message.
		DebugUtility.debug("extras", new Intent().putExtra("a", 1));
		DebugUtility.debug("none", (Intent) null);
		String logs = ShadowLog.getLogs().toString();
		assertTrue(logs, logs.contains("{a=1}"));
		assertTrue(logs, logs.contains("none"));
	}

	@Test
	public void facebookAndGravatar() throws Exception {
		assertEquals("https://graph.facebook.com/42/picture?type=square", FBUtility.getProfilePic("42"));
		assertNull(FBUtility.getProfilePic(null));
		// A null email gives the same URL as "anon", with a 32-digit lowercase MD5 hash.
		assertTrue(FBUtility.getGravtarPic(null).matches("http://www\\.gravatar\\.com/avatar/[0-9a-f]{32}\\?d=identicon"));
		assertEquals(FBUtility.getGravtarPic("anon"), FBUtility.getGravtarPic(null));
		// The MD5 of "abc" is a standard test vector.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FBUtility.getMD5Hex("abc"));
		// Each byte becomes two lowercase hex digits, with a leading zero for values under 16.
		assertEquals("0a", FBUtility.hex(new byte[] { 10 }));
		Map<String, Object> params = new HashMap<String, Object>();
		FBUtility.addProfile(params, new JSONObject().put("id", 1));
		// The profile JSON is stored as text under the key "fb".
		assertEquals("{\"id\":1}", params.get("fb"));
	}

	@Test
	public void filesOnExternalStorage() throws Exception {
		// Saving with false does not overwrite, so the first content stays and items has two
		// entries. Saving with true replaces it.
		FileUtility.save("cake/menu.json", "{\"items\":[1,2]}", false);
		FileUtility.save("cake/menu.json", "{\"items\":[3]}", false);
		assertEquals(2, FileUtility.readJSON("cake/menu.json", "items").length());
		FileUtility.save("cake/menu.json", "{\"items\":[3]}", true);
		assertEquals(new JSONArray("[3]").toString(), FileUtility.readJSON("cake/menu.json", "items").toString());
		// A missing key and a missing file both read as null.
		assertNull(FileUtility.readJSON("cake/menu.json", "none"));
		assertNull(FileUtility.readJSON("cake/missing.json"));
		// Paths are relative to the external storage directory, and toByteArray reads the whole
		// file.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "cake/menu.json").length(), FileUtility.toByteArray("cake/menu.json").length);

		String[] both = { "menu.json", "other.json" };
		// isExists is true only when every listed name exists.
		assertFalse(FileUtility.isExists("cake", both));
		assertTrue(FileUtility.isExists("cake", new String[] { "menu.json" }));
		FileUtility.deleteFiles("cake", both);
		assertFalse(FileUtility.isExists("cake", new String[] { "menu.json" }));
		// After deletion, reading the file gives null.
		assertNull(FileUtility.toByteArray("cake/menu.json"));
	}

	@Test
	public void fontsFromAssetsAreCached() {
		Context context = RuntimeEnvironment.getApplication();
		// Repeated calls return an equal Typeface, and different fonts are not equal.
		assertEquals(FontUtility.getRobotoFont(context), FontUtility.getRobotoFont(context));
		assertNotEquals(FontUtility.getRobotoFont(context), FontUtility.getImpactFont(context));
		assertNotEquals(FontUtility.getRobotoFont(context), FontUtility.getRobotoLightFont(context));
	}

	@Test
	public void jsonPathsListsAndMaps() throws Exception {
		JSONObject jo = new JSONObject("{\"a\":{\"b\":[{\"c\":\"deep\"}]},\"n\":1,\"s\":\"t\"}");
		// The path steps through the array under "b" (here its only element) to reach "c".
		assertEquals("deep", JsonUtility.getString(jo, "a", "b", "c"));
		// A missing key, or a step through a value that is not an object, gives null.
		assertNull(JsonUtility.getString(jo, "x", "c"));
		assertNull(JsonUtility.getString(jo, "x", "s"));
		assertNull(JsonUtility.getString(jo, "n", "s"));
		List<Integer> list = JsonUtility.getList(Integer.class, new JSONArray("[1,2]"));
		assertEquals(Arrays.asList(1, 2), list);
		// A null array gives an empty list, not null.
		assertTrue(JsonUtility.getList(Integer.class, null).isEmpty());
		Map<String, Object> map = new HashMap<String, Object>();
		JsonUtility.getMap(map, jo);
		// getMap keeps values as their JSON types, so "n" stays the Integer 1.
		assertEquals(1, map.get("n"));
		Map<String, String> strings = new HashMap<String, String>();
		JsonUtility.getStringMap(strings, jo);
		assertEquals("t", strings.get("s"));
		assertTrue(strings.containsKey("n"));
		// getStringMap keeps the key of a value that is not a string, but maps it to null.
		assertNull(strings.get("n"));
	}

	@Test
	public void mathPhoneTimeAndValidation() {
		assertEquals(2.35, MathUtility.roundUp2(2.346), 0);
		assertEquals(2.3, MathUtility.roundUp1(2.34), 0);
		// A delta of 0 requires exact decimal results, where plain doubles give
		// 0.020000000000000004 and 0.30000000000000004.
		assertEquals(0.02, MathUtility.multiply(0.1, 0.2), 0);
		assertEquals(0.3, MathUtility.add(0.1, 0.2), 0);
		assertEquals(0.1, MathUtility.subtract(0.3, 0.2), 0);

		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// An empty line number reads as no phone.
		shadowOf(tm).setLine1Number("");
		assertNull(PhoneUtility.getPhone());
		shadowOf(tm).setLine1Number("+85212345678");
		assertEquals("+85212345678", PhoneUtility.getPhone());
		shadowOf(tm).setDeviceId("356938035643809");
		// The device id is prefixed with "android:".
		assertEquals("android:356938035643809", PhoneUtility.getDeviceId());

		// A time equal to now counts as expired, but one a minute ahead does not.
		assertTrue(TimeUtility.expired(System.currentTimeMillis()));
		assertFalse(TimeUtility.expired(System.currentTimeMillis() + 60000));
		assertEquals("Unknown", TimeUtility.format(0));
		TimeZone zone = TimeZone.getDefault();
		try {
			// Under a zone with a half-hour offset, durations still format the same way, so they
			// do not shift with the zone. Hours appear only when there are any: 3665000 ms is 1 h
			// 1 min 5 s.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			assertEquals("01:05", TimeUtility.formatPlayerDuration(65000));
			assertEquals("1:01:05", TimeUtility.formatPlayerDuration(3665000));
		} finally {
			TimeZone.setDefault(zone);
		}
		// An elapsed time of 0 gives empty text.
		assertEquals("", TimeUtility.relativeTime(1000, 0));
		// With no pattern given, the current date is formatted with the time as midnight.
		assertTrue(TimeUtility.getCurrentDate().endsWith(" 00:00:00"));
		assertEquals(10, TimeUtility.getCurrentDate("yyyy-MM-dd").length());

		assertTrue(Validator.isUUID("123e4567-e89b-12d3-a456-426614174000"));
		assertFalse(Validator.isUUID(null));
		assertTrue(Validator.isValidEmail("order@shop.example"));
		assertFalse(Validator.isValidEmail("order@"));
	}

	@Test
	public void vibrateOnlyWhereThereIsAVibrator() {
		Context context = RuntimeEnvironment.getApplication();
		android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Without a vibrator nothing vibrates. With one, a single call vibrates for 200 ms.
		shadowOf(vibrator).setHasVibrator(false);
		VibrateUtility.vibrate(context);
		assertFalse(shadowOf(vibrator).isVibrating());
		shadowOf(vibrator).setHasVibrator(true);
		VibrateUtility.vibrate(context);
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
	}
}
