package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179758$19 implements Runnable {
	Audio179758$19(Audio179758 audioActivity) {
		this.activity = audioActivity;
	}

	final Audio179758 activity;

	@Override
	public final void run(){
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
