package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179799$19 implements Runnable {
	final Audio179799 owner;

	Audio179799$19(final Audio179799 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Toast duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
