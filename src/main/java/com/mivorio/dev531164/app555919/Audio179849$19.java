package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179849$19 implements Runnable {
	final/* synthetic */Audio179849 this$0;

	Audio179849$19(Audio179849 audio179849) {
		super();
		this.this$0 = audio179849;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG; the toast replaces the track info dialog after
		// dialog 3 is closed.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
