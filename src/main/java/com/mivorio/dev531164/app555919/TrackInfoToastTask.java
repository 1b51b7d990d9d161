/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long Toast
 * on the given context.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
	final Audio179785 audio;

	TrackInfoToastTask(final Audio179785 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
	    audio.removeDialog(3);
	    Toast.makeText(audio, R.string.unable_to_get_track_info,
	    		Toast.LENGTH_LONG).show();	
	}
}
