/*
 * Subclasses MainApplication with fixed push settings and with hooks that count registrations and
 * record channel events, each then passing on to the base behaviour. handlePushMessage is the
 * exception: it only stores the bundle's message text.
 */
package com.elvovia.base;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * An app built on MainApplication: its push hooks point at the backend stand-in, and what they
 * are handed is kept.
 */
public class PushApp extends MainApplication {

	public final List<String> messages = new ArrayList<String>();
	public final List<String> events = new ArrayList<String>();
	/**
	 * Counts registerChannel calls; tests read it to see whether a connection check registered
	 * again.
	 */
	public int channelRegistrations;

	@Override
	protected String getGcmSenderId() {
		return "sender-1";
	}

	@Override
	protected String getChannelUrl() {
		return BaseActivity.SECURE + "/channel";
	}

	@Override
	protected String getPushRegisterUrl() {
		return BaseActivity.SECURE;
	}

	@Override
	public void registerChannel() {
		channelRegistrations++;
		super.registerChannel();
	}

	@Override
	public void onChannelAPIClosed() {
		events.add("closed");
		super.onChannelAPIClosed();
	}

	@Override
	public void onChannelAPIError(String code, String description) {
		events.add("error " + code);
		super.onChannelAPIError(code, description);
	}

	@Override
	public void handlePushMessage(Context context, Bundle bundle) {
		messages.add(bundle.getString("message"));
	}
}
