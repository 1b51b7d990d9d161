package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179796$19 implements Runnable {
	final Audio179796 this$0;

	Audio179796$19(Audio179796 audio179796) {
		this$0 = audio179796;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no track info dialog is shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
