/*
 * Drives the launcher screen against the test backend: its three section buttons, the cover image
 * taken from the startup answer, the page each button opens and the prompt shown on back. setUp
 * waits for the cover to load, so no image request is left pending for the next test.
 */
package com.callavan.cake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import com.callavan.cake.activities.MainActivity;
import com.callavan.cake.activities.WebViewActivity;
import com.elvovia.Backend;
import com.elvovia.base.BaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity act;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		act = Robolectric.setupActivity(MainActivity.class);
		// AQuery holds later requests for an image behind one still loading: none is left behind
		Backend.await(() -> cover().getDrawable() != null);
	}

	private ImageView cover() {
		return (ImageView) act.findViewById(R.id.image_cover_image);
	}

	@Test
	public void launchShowsButtonsAndFirstStartupImage() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		assertEquals("Promotions", ((Button) act.findViewById(R.id.btn_promotions)).getText().toString());
		assertEquals("Catalog", ((Button) act.findViewById(R.id.btn_catalog)).getText().toString());
		assertEquals("Locations", ((Button) act.findViewById(R.id.btn_locations)).getText().toString());
		// the first entry of "images" is the 320x180 cover.png
		assertEquals(320, ((BitmapDrawable) cover().getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void startupWithoutImagesOrFailedLeavesNoCover() throws Exception {
		// Clearing the cover first means any drawable seen afterwards came from one of the two
		// calls below.
		cover().setImageDrawable(null);
		// First an answer with no "images" array, then a null answer, as for a failed request.
		act.ajaxStartupCb("url", new JSONObject("{\"title\":\"x\"}"), null);
		act.ajaxStartupCb("url", null, null);
		assertNull(cover().getDrawable());
	}

	@Test
	public void sectionsOpenWebPagesUnderSecure() {
		int[] buttons = { R.id.btn_promotions, R.id.btn_catalog, R.id.btn_locations };
		String[] paths = { "/maximscake/promotions", "/maximscake/category", "/maximscake/regions" };
		for (int i = 0; i < buttons.length; i++) {
			act.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the shadow's list, so each loop step
			// sees only the launch from its own button.
			Intent intent = shadowOf(act).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
			// Each path sits under BaseActivity.SECURE, with the locale parameter appended.
			assertEquals(BaseActivity.SECURE + paths[i] + "?locale=zh", intent.getStringExtra("intent.init.url"));
		}
	}

	/**
	 * Presses back, checks the quit prompt, then clicks the given button and runs the main looper,
	 * so the work the click posted completes before the caller checks isFinishing.
	 */
	private void answerQuit(int button) {
		act.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(act.getString(R.string.msg_quit_app), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backAsksBeforeQuitting() {
		// No leaves the screen open; yes then finishes the same activity.
		answerQuit(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(act.isFinishing());
		answerQuit(DialogInterface.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}
}
