/*
 * Runnable that removes dialog 3, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179806$19 implements Runnable 
{
	final Audio179806 activity;

	Audio179806$19(Audio179806 audio179806)
	{ 
		super();
		activity = audio179806;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
