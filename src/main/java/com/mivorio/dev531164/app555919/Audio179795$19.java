package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179795$19 implements Runnable {
	final Audio179795 outer;
	
	Audio179795$19(Audio179795 audio) {
		outer = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast with no info dialog.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
