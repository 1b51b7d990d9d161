package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio179791 owner;
	TrackInfoErrorToast(Audio179791 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
