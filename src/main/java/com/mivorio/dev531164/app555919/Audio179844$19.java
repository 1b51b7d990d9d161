package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179844$19 implements Runnable {
	final Audio179844 outer;

	Audio179844$19(Audio179844 _outer) {
		outer = _outer;
	}
	@Override
	public void run() {
		// Dismiss the progress dialog and show a toast message
		// "unable to get track info".
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
