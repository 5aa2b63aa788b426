/*
 * Tests the AGQuery helpers through an activity named Screen, which exposes its query as aq and
 * collects in its calls list what the named callbacks receive. Covered are ajax with parameters
 * and the file cache, dialogs whose answers reach a named method, activity results, camera
 * capture, image loading with ratios, view helpers, and background work with a progress view.
 * Requests go to the test backend, which also records posted forms in posted, and Backend.await
 * runs the main looper until results arrive.
 */
package com.elvovia.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.RatioDrawable;
import com.elvovia.Backend;
import com.elvovia.base.callback.ActivityCallback;
import com.elvovia.base.callback.CameraCallback;
import com.elvovia.stub.BackendServer;
import com.elvovia.ui.SensitiveTouchListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AGQueryTest {

	/**
	 * Both paths are served from the stubs/backend folder, as the byte comparison below shows.
	 */
	private static final String JSON = BaseActivity.SECURE + "/z/json/startup.json";
	private static final String IMAGE = BaseActivity.SECURE + "/z/images/cover.png";

	private Screen act;
	private AGQuery aq;
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start();
		act = Robolectric.setupActivity(Screen.class);
		aq = act.aq;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ajaxWithParams() throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("q", "a b");
		params.put("n", 1);
		// Each onJson call adds two entries to calls: the requested URL, then the status.
		aq.ajaxGet(JSON, params, org.json.JSONObject.class, act, "onJson");
		Backend.await(() -> act.calls.size() == 2);
		// Parameters are form-encoded in insertion order, so the space becomes + and the
		// LinkedHashMap keeps q before n.
		assertEquals(JSON + "?q=a+b&n=1", act.calls.get(0));
		aq.ajaxGet(JSON + "?x=1", params, org.json.JSONObject.class, act, "onJson");
		Backend.await(() -> act.calls.size() == 4);
		// When the URL already has a query, the parameters follow with & instead of ?.
		assertEquals(JSON + "?x=1&q=a+b&n=1", act.calls.get(2));

		backend.posted.clear();
		// backend.posted holds, for each path, the forms posted to it; its first entry shows q
		// arriving decoded as "a b".
		aq.ajax(BaseActivity.SECURE + "/api/status", params, org.json.JSONObject.class, 1, act, "onJson");
		Backend.await(() -> act.calls.size() == 6);
		assertEquals("a b", backend.posted.get("/api/status").get(0).get("q"));

		// an expire turns on the file cache: the second answer comes from it
		act.calls.clear();
		aq.ajaxGet(JSON, null, org.json.JSONObject.class, 60000, act, "onJson");
		Backend.await(() -> act.calls.size() == 2);
		aq.ajaxGet(JSON, null, org.json.JSONObject.class, 60000, act, "onJson");
		Backend.await(() -> act.calls.size() == 4);
		// Index 3 is the status of the second call, whose source is the file cache and not the
		// network.
		assertEquals(AjaxStatus.FILE, ((AjaxStatus) act.calls.get(3)).getSource());

		act.calls.clear();
		// cache hands the raw bytes to onBytes, and they match the stub file byte for byte.
		aq.cache(IMAGE, 60000, act, "onBytes");
		Backend.await(() -> act.calls.size() == 1);
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/z/images/cover.png").toPath()), (byte[]) act.calls.get(0));
	}

	@Test
	public void okCancelAndOkDialogs() {
		// Each button's value reaches onDialog; idle runs the looper before the checks, so both
		// answers have arrived.
		aq.dialogOkCancel("Title", "Sure?", act, "onDialog");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		aq.dialogOk("Done", act, "onDialog");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, act.calls.get(0));
		assertEquals(DialogInterface.BUTTON_POSITIVE, act.calls.get(1));
	}

	private EditText typeInto(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The content view of the text dialogs is the EditText itself.
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(text);
		return input;
	}

	@Test
	public void textDialogsGiveTheTextOnOkOnly() {
		aq.dialogText("Name", "old", act, "onText");
		typeInto("cake");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		aq.dialogPassword("Password", act, "onText");
		EditText input = typeInto("secret");
		// The password dialog masks its input with the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Only the OK of the first dialog reports; the cancelled password dialog adds nothing.
		assertEquals(1, act.calls.size());
		assertEquals("cake", act.calls.get(0));
	}

	/**
	 * Idles before and after the click, so the dialog is showing and the item's callback has run.
	 */
	private void choose(int position) {
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
		idle();
	}

	@Test
	public void listDialogsGivePositionOrStringId() {
		aq.dialog("Type", android.R.array.phoneTypes, act, "onDialog");
		choose(2);
		int[] ids = { android.R.string.copy, android.R.string.paste };
		aq.dialog("Edit", ids, act, "onDialog");
		choose(1);
		aq.dialog("Edit", ids, new int[] { android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_delete }, act, "onDialog");
		choose(0);
		aq.dialogSelect("Pick", new String[] { "a", "b" }, act, "onDialog");
		choose(1);
		// An array resource reports the chosen position, an int array of string ids reports the
		// chosen id with or without icons, and a string list reports the position.
		assertEquals(java.util.Arrays.asList(2, android.R.string.paste, android.R.string.copy, 1), act.calls);

		// a dialog still open when the screen is made again comes back with it
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		screen.get().aq.dialogSelect("Pick", new String[] { "a", "b" }, screen.get(), "onDialog");
		idle();
		// Recreating the screen with the dialog still open must complete without an exception.
		screen.recreate();
	}

	/**
	 * A handler named in the request intent's REQ_ACT_CALLBACK extra; it keeps what it got in a
	 * static field for the test to read.
	 */
	public static class Recorder implements ActivityCallback {
		static Object[] last;

		@Override
		public void onActivityResult(Intent input, int resultCode, Object handler, String method, Intent result) {
			last = new Object[] { input.getStringExtra("k"), resultCode, handler, method };
		}
	}

	@Test
	public void resultsReachTheNamedMethod() {
		Intent intent = new Intent("pick");
		intent.putExtra("k", "v");
		intent.putExtra("n", 3);
		// The result reaches onResult as three entries in calls: the input intent, the result code
		// and the data intent.
		aq.startActivityForResult(act, intent, "onResult");
		Intent data = new Intent();
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK, data);
		Intent input = (Intent) act.calls.get(0);
		assertEquals("v", input.getStringExtra("k"));
		// The stored input also carries the target method name under aq.method.
		assertEquals("onResult", input.getStringExtra("aq.method"));
		// only String extras are kept
		assertFalse(input.hasExtra("n"));
		assertEquals(Activity.RESULT_OK, act.calls.get(1));
		assertSame(data, act.calls.get(2));

		// With a callback class named, that class takes the result instead of the method, so calls
		// stays at three.
		intent.putExtra(AGQuery8.REQ_ACT_CALLBACK, Recorder.class.getName());
		aq.startActivityForResult(act, intent, "onResult");
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), 5, data);
		assertArrayEquals(new Object[] { "v", 5, act, "onResult" }, Recorder.last);
		assertEquals(3, act.calls.size());
	}

	@Test
	public void cameraHandsOverThePhotoOrNull() throws Exception {
		// Starts image capture with a file path in the "tempFile" extra; the test writes bytes to
		// that file as the camera would.
		new CameraCallback(act, "onPhoto").async();
		Intent capture = shadowOf(act).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File photo = new File(capture.getStringExtra("tempFile"));
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);
		// RESULT_OK with the file written hands the file to onPhoto.
		assertEquals(photo, act.calls.get(0));

		new CameraCallback(act, "onPhoto").async();
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// A cancelled capture adds the second entry, "no photo", to calls.
		assertEquals("no photo", act.calls.get(1));
	}

	/** The fetched image, not the empty one shown while it loads. */
	private static boolean loaded(ImageView view) {
		android.graphics.drawable.Drawable d = view.getDrawable();
		// When the view holds a TransitionDrawable, layer 1 holds the incoming image to check.
		if (d instanceof android.graphics.drawable.TransitionDrawable) {
			d = ((android.graphics.drawable.TransitionDrawable) d).getDrawable(1);
		}
		// A width above 1 tells the fetched bitmap apart from a 1-pixel one.
		return d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() > 1;
	}

	@Test
	public void images() throws Exception {
		ImageView[] views = new ImageView[6];
		for (int i = 0; i < views.length; i++) {
			// Each view is added to a container of the screen, so it sits in the view hierarchy
			// while its image loads.
			views[i] = new ImageView(act);
			((android.view.ViewGroup) act.findViewById(0x7f0f0001)).addView(views[i]);
		}
		// A ratio alone sets a RatioDrawable with no image to fetch, as does a resource image with
		// a ratio.
		aq.id(views[0]).image(0.5f);
		assertTrue(views[0].getDrawable() instanceof RatioDrawable);
		// Four URL loads with different extra arguments, all of them awaited together below.
		aq.id(views[1]).image(IMAGE, 0.5f);
		aq.id(views[2]).image(IMAGE, 100, 0.5f);
		aq.id(views[3]).image(IMAGE, 0.5f, 0.3f);
		aq.id(views[4]).hero(IMAGE, null, 0.5f, 0f, null, 0);
		aq.id(views[5]).image(android.R.drawable.ic_menu_add, 1f, 0f);
		assertTrue(views[5].getDrawable() instanceof RatioDrawable);
		Backend.await(() -> loaded(views[1]) && loaded(views[2]) && loaded(views[3]) && loaded(views[4]));

		int width = act.getResources().getDisplayMetrics().widthPixels;
		aq.id(views[0]).screenRatio(act, 0.5f);
		// screenRatio sets the height to the screen width times the ratio, truncated; a width of
		// 320 with 0.5 gives 160.
		assertEquals((int) (width * 0.5f), views[0].getLayoutParams().height);
	}

	@Test
	public void viewHelpers() throws Exception {
		Button button = new Button(act);
		aq.id(button).drawableLeft(android.R.drawable.ic_menu_add);
		assertNotNull(button.getCompoundDrawables()[0]);
		aq.id(button).drawableRight(android.R.drawable.ic_menu_add);
		// Setting a right drawable clears the left one.
		assertNull(button.getCompoundDrawables()[0]);
		assertNotNull(button.getCompoundDrawables()[2]);
		aq.id(button).textColorStateList(android.R.color.primary_text_dark);
		assertTrue(button.getTextColors().isStateful());

		EditText edit = new EditText(act);
		aq.id(edit).error(android.R.string.cancel);
		assertEquals(act.getString(android.R.string.cancel), edit.getError().toString());
		// error applies only to an EditText; on a Button it is ignored.
		aq.id(button).error("ignored");
		assertNull(button.getError());

		android.graphics.Typeface before = button.getTypeface();
		aq.id(button).roboto();
		assertNotEquals(before, button.getTypeface());
		aq.id(button).impact();
		assertNotNull(button.getTypeface());

		// accelerated(true) leaves no layer, while false forces a software layer.
		aq.id(button).accelerated(true);
		assertEquals(View.LAYER_TYPE_NONE, button.getLayerType());
		aq.id(button).accelerated(false);
		assertEquals(View.LAYER_TYPE_SOFTWARE, button.getLayerType());

		aq.lowProfile(act);
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, act.getWindow().getDecorView().getSystemUiVisibility());

		// flash keeps its animator in the view's tag; stopping it restores full alpha.
		aq.id(button).flash(true);
		assertTrue(((Animator) button.getTag()).isStarted());
		aq.id(button).flash(false);
		assertFalse(((Animator) button.getTag()).isStarted());
		assertEquals(1f, button.getAlpha(), 0f);
		// a view that was not found is left alone
		aq.id(0x7f0f0fff).flash(true).flash(false).flash(1, true);

		// With vibrate on, a touch down buzzes for 200 ms.
		aq.id(button).vibrate(true);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(200, shadowOf((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		View.OnClickListener listener = v -> act.calls.add(v);
		// A down followed by an up 10 ms later counts as a click and calls the listener with the
		// button.
		aq.id(button).sensitiveClicked(listener);
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, 0, 0));
		assertSame(button, act.calls.get(0));
	}

	@Test
	public void asyncRunsInTheBackgroundWithProgress() throws Exception {
		View progress = new LinearLayout(act);
		// work adds its thread to calls, which must not be the main thread, and the progress view
		// ends hidden.
		aq.progress(progress).async(act, "work");
		Backend.await(() -> act.calls.size() == 1 && progress.getVisibility() == View.GONE);
		assertNotEquals(Looper.getMainLooper().getThread(), act.calls.get(0));
	}
}
