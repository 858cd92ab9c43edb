package com.analytics.agent;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's agent: the service is not rebuilt,
 * so every call is only logged.
 */
public final class EventAgent {
	private static final String TAG = "EventAgent";

	private EventAgent() {
	}

	public static void onEvent(Context ctx, String eventId, String label) {
		Log.i(TAG, "event " + eventId + ": " + label);
	}

	public static void onPause(Context ctx) {
		Log.i(TAG, "pause " + name(ctx));
	}

	public static void onResume(Context ctx) {
		Log.i(TAG, "resume " + name(ctx));
	}

	public static void updateOnlineConfig(Context ctx) {
		Log.i(TAG, "updateOnlineConfig " + name(ctx));
	}

	private static String name(Context ctx) {
		return ctx == null ? "null" : ctx.getClass().getSimpleName();
	}
}
