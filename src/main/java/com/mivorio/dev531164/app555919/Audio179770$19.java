package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179770$19
		implements Runnable {
	final Audio179770 owner;

	Audio179770$19(Audio179770 this$0) {
		owner = this$0;
	}

	/**
	 * Clears dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
