package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast saying track info is unavailable.
 */
final class Audio179830$19 implements Runnable {
	final Audio179830 activity;

	Audio179830$19(Audio179830 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
