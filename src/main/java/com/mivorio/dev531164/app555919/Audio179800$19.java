package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179800$19 implements Runnable {
	final Audio179800 this$0;
	
	Audio179800$19(Audio179800 audio179800) {
		this$0 = audio179800;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of the track info; the 1 is
		// Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				1).show();
	}

}
