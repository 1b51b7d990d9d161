package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio179843 audio;

	UnableToGetTrackInfoRunnable( Audio179843 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 first so the toast is not left behind an open dialog.
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
