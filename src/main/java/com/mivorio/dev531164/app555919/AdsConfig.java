package com.mivorio.dev531164.app555919;

import android.content.Context;

/** Names the app for texts that have nothing else to name, such as an empty share text. */
public final class AdsConfig {

	private AdsConfig() {
	}

	/** The string nameId, or the app's label when nameId is -1. */
	public static String getAppName(Context context, int nameId) {
		// -1 asks for the label the system shows for the app instead of a string resource.
		if (nameId == -1) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(nameId);
	}
}
