package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179808$19 implements Runnable {
	final Audio179808 audio;

	Audio179808$19(Audio179808 A) {
		this.audio = A;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so no dialog is left on screen when track info
		// cannot be shown.
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
