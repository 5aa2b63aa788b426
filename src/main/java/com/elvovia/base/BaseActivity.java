/*
 * Base for activities. `onCreate` requests the indeterminate-progress window feature, registers
 * with `MainApplication`, sets the `getLayout()` content, calls the subclass `init`, then starts
 * the periodic UI timer. `onResume` starts that timer again when none is running, and `onPause`
 * cancels it. Helpers cover analytics tracking, centered toasts, HTTP error messages, a
 * `StatusView` overlay on the content view, intent extra reading and an action-bar refresh item.
 * Most hooks default to zero, false or nothing, so subclasses override only what they use.
 */
package com.elvovia.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvovia.ui.StatusView;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONObject;

public abstract class BaseActivity extends AbstractBaseActivity implements Constants, com.elvovia.util.Constants {
	/**
	 * Static values read once when the class loads and shared by every subclass.
	 */
	public static final String SERVER = PrefUtility.getServer();
	public static final String SECURE = PrefUtility.getSecure();

	/** methods of convenient access **/
	public final AGQuery aq = new AGQuery(this);
	protected final AGQuery aq2 = new AGQuery(this);

	private EasyTracker tracker;

	protected EasyTracker getTracker() {
		return tracker;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// A window feature has to be requested before content is set, which is why this
			// precedes `initView`. Failures are only printed.
			requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		MainApplication.registerActiveActivity(this);

		initView();

		// `init` always receives a Bundle, an empty one on first creation.
		init(savedInstanceState == null ? new Bundle() : savedInstanceState);

		isTaskRoot();
		checkScheduleRefresh();
	}

	protected String getName() {
		return getClass().getSimpleName();
	}

	protected void track() {
		track(null);
	}

	/**
	 * The view path is the simple class name, plus "/pageName" when given, for example
	 * "MainActivity/detail". Tracking starts on the first call and stops in `onStop`, so the next
	 * call after a stop starts it again.
	 */
	public void track(String pageName) {
		String pathName;
		if (pageName == null) {
			pathName = getName();
		} else {
			pathName = getName() + "/" + pageName;
		}

		if (tracker == null) {
			tracker = EasyTracker.getInstance();
			tracker.activityStart(this);
		}

		EasyTracker.getTracker().sendView(pathName);

		AQUtility.debug("tracking page", pathName);
	}

	public void trackPageView(String page) {
		// A null page falls back to `track(null)`, which sends the class name; a non-null page is
		// sent as given, without the class prefix.
		if (page == null) {
			track(page);
			return;
		}

		if (tracker == null) {
			tracker = EasyTracker.getInstance();
			tracker.activityStart(this);
		}

		EasyTracker.getTracker().sendView(page);

		AQUtility.debug("tracking page", page);
	}

	public void trackTime(String category, long v, String name, String label)
	{
		// Analytics failures are reported instead of thrown, so tracking never interrupts the
		// screen.
		try {
			AQUtility.debug("tracking time", v);

			EasyTracker.getTracker().sendTiming(category, v, name, label);
		} catch (Exception e) {
			AQUtility.report(e);
		}
	}

	public void trackEvent(String category, String action, String label, long value)
	{
		try {
			AQUtility.debug("tracking event", value);

			EasyTracker.getTracker().sendEvent(category, action, label, value);
		} catch (Exception e) {
			AQUtility.report(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (tracker != null) {
			tracker.activityStop(this);
			// Clearing the tracker makes the next `track` call restart activity tracking.
			tracker = null;
		}
	}

	/** abstract or default methods, override in subclass if needed **/
	protected abstract void init(Bundle savedInstanceState);

	private void initView() {
		int layout = getLayout();
		if (layout != 0) {
			setContentView(layout);
		}

	}

	protected abstract int getLayout();

	public void showToast(int id) {
		String msg = getString(id);
		showToast(msg);
	}

	public void showToast(String msg) {
		showToast(msg, 2000);
	}

	public void showToast(String msg, int duration) {
		// A null or empty message shows nothing.
		if (msg == null || msg.length() == 0) {
			return;
		}
		Toast toast = Toast.makeText(this, msg, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showError(AjaxStatus status) {
		int code = status.getCode();
		String msg = getErrorMessage(code);
		showToast(msg);
	}

	/**
	 * 401 gives "No Permission" and 404 gives "Content Not Found". Any other code, including 0,
	 * gives "Network Failure".
	 */
	protected String getErrorMessage(int code) {
		String msg = "Network Failure";
		if (code == 401) {
			msg = "No Permission";
		} else if (code == 404) {
			msg = "Content Not Found";
		}
		return msg;
	}

	public void showErrorRetry(AjaxStatus status, String retryBtn) {
		// When `isEmpty()` reports no content, the error fills the screen through `StatusView`
		// with a retry button; otherwise it only shows a toast.
		if (isEmpty()) {
			String msg = getErrorMessage(status.getCode());
			showEmptyView(msg, false, retryBtn);
		} else {
			showError(status);
		}
	}

	public void showErrorRetry(AjaxStatus status) {
		showErrorRetry(status, "Retry");
	}

	public ProgressDialog getProgressDialog() {
		return getProgressDialog("Loading...");
	}

	/**
	 * Returns a dialog that is not yet shown, is indeterminate and cannot be cancelled, so the
	 * caller must show and dismiss it. Null text leaves the message unset.
	 */
	public ProgressDialog getProgressDialog(String text) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		if (text != null) {
			pd.setMessage(text);
		}
		return pd;
	}

	/** menu item **/
	protected int getMenu() {
		return 0;
	}

	protected int getRefreshMenuItemId() {
		return 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		int menuLayout = getMenu();

		// Zero means no menu, and the super call still runs.
		if (menuLayout != 0) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(menuLayout, menu);

			int itemId = getRefreshMenuItemId();
			if (itemId != 0) {
				MenuItem item = menu.findItem(itemId);
				if (item != null) {
					refreshView = item.getActionView();
					if (refreshView != null) {

						// The view tagged "refresh" inside the item's action view calls
						// `refresh()` when clicked. If work is already running when the menu is
						// built, the spinner is shown again.
						aq2.id(refreshView.findViewWithTag("refresh")).clicked(this, "refresh");

						if (isBusy()){
							showActionProgress(true);
						}
					}
				}
			}

			AQUtility.debug("setup menu");
		}

		return super.onCreateOptionsMenu(menu);
	}

	private View refreshView;
	private boolean progress;

	public void showProgress(boolean visible) {
		// The flag outlives menu rebuilds so `onCreateOptionsMenu` can restore the spinner through
		// `isBusy`.
		progress = visible;
		showActionProgress(visible);

	}

	public boolean isBusy() {
		return progress;
	}

	private void showActionProgress(boolean visible) {
		// The window feature requested in onCreate shows the indicator in the action bar.
		setProgressBarIndeterminateVisibility(visible);
	}

	public void refresh() {
	}

	/** reading intent **/
	protected <T> T get(Class<T> cls, String name) {
		Intent intent = getIntent();
		// Returns null with no intent; the caller chooses `T`.
		return intent == null ? null : (T) intent.getSerializableExtra(name);
	}

	/**
	 * Keeps `dftValue` when there is no intent or the extra is missing.
	 */
	protected String getString(String name, String dftValue) {
		Intent intent = getIntent();
		if (intent != null) {
			String value = intent.getStringExtra(name);
			if (value != null) {
				dftValue = value;
			}
		}

		return dftValue;
	}

	protected long getLong(String name, long dftValue) {
		Intent intent = getIntent();
		if (intent != null) {
			dftValue = intent.getLongExtra(name, dftValue);
		}

		return dftValue;
	}

	protected int getInteger(String name, int dftValue) {
		Intent intent = getIntent();

		if (intent != null) {
			dftValue = intent.getIntExtra(name, dftValue);
		}

		return dftValue;
	}

	protected boolean getBoolean(String name, boolean dftValue) {
		Intent intent = getIntent();

		if (intent != null) {
			dftValue = intent.getBooleanExtra(name, dftValue);
		}

		return dftValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		aq.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* A response is valid when its "status" field is "1". */
	public boolean validate(JSONObject jo, AjaxStatus status) {
		boolean valid = true;
		if (jo == null || !"1".equals(jo.optString("status"))) {
			status.invalidate();
			valid = false;
		}

		return valid;
	}

	public void showRetry(String retryBtn) {
		showEmptyView(null, 0, false, retryBtn);
	}

	public void showEmptyView(String msg) {
		showEmptyView(msg, 0, false, null);
	}

	public void showEmptyView(String msg, boolean progress) {
		showEmptyView(msg, 0, progress, null);
	}

	public void showEmptyView(String msg, float msgSize, boolean progress) {
		showEmptyView(msg, msgSize, progress, null);
	}

	public StatusView getStatusView() {
		return statusView;
	}

	private StatusView statusView = null;

	public void showEmptyView(String msg, boolean progress, String retryBtn) {
		showEmptyView(msg, 0, progress, retryBtn);
	}

	public void showEmptyView(String msg, float msgSize, boolean progress, String retryBtn) {
		// The overlay is created once as a full-size white view over the content and reused until
		// `hideEmptyView`. A `msgSize` of 0 keeps the current text size.
		ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
		if (statusView == null) {
			statusView = new StatusView(parent.getContext(), this);
			statusView.setBackgroundResource(android.R.color.white);
			parent.addView(statusView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		if (msgSize != 0) {
			statusView.setMessageSize(msgSize);
		}
		statusView.show(msg, progress, retryBtn);
	}

	protected Object getProgress() {
		return getProgress("Loading...");
	}

	/**
	 * Returns the shown `StatusView` when the screen is empty, otherwise a new dialog that is not
	 * yet shown, so callers receive either type as `Object`.
	 */
	protected Object getProgress(String text) {
		AQUtility.debug("empty?", isEmpty());
		if (isEmpty()) {
			showEmptyView(text, true);
			return statusView;
		} else {
			return getProgressDialog(text);
		}
	}

	protected boolean isEmpty() {
		return false;
	}

	public void hideEmptyView() {
		if (statusView != null) {
			ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
			// Removing and clearing the overlay lets the next `showEmptyView` build a fresh one.
			parent.removeView(statusView);
			statusView = null;
		}

	}

	protected BaseFragment getFragment(int id) {
		BaseFragment frag = (BaseFragment) getSupportFragmentManager().findFragmentById(id);
		return frag;
	}

	public <T> T getFragment(Class<T> cls, int id) {
		// Unchecked cast, so a wrong type only fails where the caller uses the result.
		return (T) getSupportFragmentManager().findFragmentById(id);
	}

	private CountDownTimer timer;

	/**
	 * Zero or a negative value keeps the UI timer off.
	 */
	protected int getUIRefreshInterval() {
		return 0;
	}

	// Called periodically while getUIRefreshInterval() is positive.
	protected void refreshUI() {
		AQUtility.debug("refreshUI");
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkScheduleRefresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void checkScheduleRefresh() {
		final int interval = getUIRefreshInterval();
		if (interval > 0) {
			// Sets a 1000 ms floor: 200 becomes 1000, while 5000 stays 5000.
			int uiRefreshInterval = Math.max(interval, 1000);

			// Both `onCreate` and `onResume` reach this check, so at most one timer runs. Its
			// `Long.MAX_VALUE` length keeps it ticking until `onPause` cancels it.
			if (timer == null) {
				timer = new CountDownTimer(Long.MAX_VALUE, uiRefreshInterval) {

					@Override
					public void onFinish() {
						timer = null;
					}

					@Override
					public void onTick(long millisUntilFinished) {
						// Exceptions from `refreshUI` are logged so one failing tick does not stop
						// later ticks.
						try {
							refreshUI();
						} catch (Exception e) {
							AQUtility.debug(e);
						}
					}
				};

				timer.start();
				AQUtility.debug("ui timer started");
			}
		}
	}
}
