package com.mivorio.dev531164.app555919;

import android.util.Log;

/** STAND-IN for the analytics service: logs each event, sends nothing anywhere. */
public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}
}
