package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179804$19 implements Runnable {
	final Audio179804 activity;

	Audio179804$19(Audio179804 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The duration flag 1 is Toast.LENGTH_LONG.
		Toast taost = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
		taost.show();
	}
}
