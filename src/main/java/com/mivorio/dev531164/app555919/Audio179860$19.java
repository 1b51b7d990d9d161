package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179860$19 implements Runnable {

	final Audio179860 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio179860$19(Audio179860 audio) {
		this.audio = audio;
	}
}
