package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track-info dialog.
 */
final class TrackInfoToastTask implements Runnable {
	final Audio179855 activity;
	
	TrackInfoToastTask(Audio179855 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
