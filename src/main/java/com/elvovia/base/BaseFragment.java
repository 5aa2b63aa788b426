/*
 * Base fragment tied to a `BaseActivity` host. `onCreateView` inflates `getContainerView()` and
 * keeps the host in `act`, and `onActivityCreated` later calls `init` with the arguments Bundle or
 * an empty one. Argument getters read the fragment's arguments first and fall back to the host
 * activity's intent. Progress, errors and fragment lookup go through `act`, while each fragment
 * keeps its own `StatusView` overlay on its root view.
 */
package com.elvovia.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.ui.StatusView;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;

public abstract class BaseFragment extends Fragment implements Constants, com.elvovia.util.Constants {

	/**
	 * Instance fields read from `PrefUtility` for each new fragment; `WEB` starts equal to
	 * `SERVER`.
	 */
	public String SERVER = PrefUtility.getServer();
	public String SECURE = PrefUtility.getSecure();
	public String WEB = SERVER;
	protected AGQuery aq;
	protected AGQuery aq2;
	protected BaseActivity act;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(getContainerView(), container, false);
		try {
			// A host that is not a `BaseActivity` throws here, and the exception is reported, not
			// rethrown; `act` then stays null, which `isActive()` checks.
			act = (BaseActivity) getActivity();
			aq = new AGQuery(act, view);
			aq2 = new AGQuery(act, view);
		} catch (Exception e) {
			AQUtility.report(e);
		}

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Exceptions from `init` are reported, so the fragment still finishes attaching.
		try {
			init();
		} catch (Exception e) {
			AQUtility.report(e);
		}
	}

	protected abstract int getContainerView();

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		aq.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected <T> T get(Class<T> cls, String name) {
		Bundle bundle = getArguments();

		// A key present in the arguments wins even when its value is null. Otherwise the value
		// comes from the host intent; for example, arguments without "id" read the intent extra
		// "id".
		if (bundle == null || !bundle.containsKey(name)) {
			return (T) act.getIntent().getSerializableExtra(name);
		} else {
			return (T) bundle.getSerializable(name);
		}
	}

	protected String get(String name) {
		Bundle bundle = getArguments();

		if (bundle == null || !bundle.containsKey(name)) {
			return act.getIntent().getStringExtra(name);
		} else {
			return bundle.getString(name);
		}
	}

	protected long getLong(String name) {
		Bundle bundle = getArguments();

		if (bundle == null || !bundle.containsKey(name)) {
			// Returns 0 when neither the arguments nor the intent hold the key.
			return act.getIntent().getLongExtra(name, 0);
		} else {
			return bundle.getLong(name);
		}
	}

	protected void init() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		init(bundle);
	}

	protected void init(Bundle bundle) {

	}

	protected int getMenu() {
		return 0;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem menu) {
		return false;
	}

	protected boolean isActive() {
		// True only while a host is set and not finishing, so callbacks check this before touching
		// the UI.
		return act != null && !act.isFinishing();
	}

	public void refresh() {
	}

	protected void showProgress(boolean refreshing) {
		act.showProgress(refreshing);
	}

	protected <T> T getFragment(Class<T> cls, int id) {
		return act.getFragment(cls, id);
	}

	public void showError(AjaxStatus status) {
		act.showError(status);
	}

	public void showRetry(String retryBtn) {
		showEmptyView(null, false, retryBtn);
	}

	public void showEmptyView(String msg) {
		showEmptyView(msg, false, null);
	}

	public void showEmptyView(String msg, boolean progress) {
		showEmptyView(msg, progress, null);
	}

	public void showEmptyView(boolean progress) {
		// An empty message shows the overlay with only the progress state or nothing.
		showEmptyView("", progress, null);
	}

	private StatusView statusView = null;

	public void showEmptyView(String msg, boolean progress, String retryBtn) {
		// Needs the root view from `onCreateView`, and that root must be a `ViewGroup`. The
		// overlay is added once with default layout params and no background, then reused until
		// `hideEmptyView`.
		ViewGroup parent = (ViewGroup) getView();
		if (statusView == null) {
			statusView = new StatusView(parent.getContext(), this);
			parent.addView(statusView);
		}
		statusView.show(msg, progress, retryBtn);
	}

	public void hideEmptyView() {
		if (statusView != null) {
			ViewGroup parent = (ViewGroup) getView();
			parent.removeView(statusView);
			statusView = null;
		}
	}

}
