/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179753$19 implements java.lang.Runnable {
	final Audio179753 audio;

	Audio179753$19(Audio179753 audio1) {
		audio = audio1;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
