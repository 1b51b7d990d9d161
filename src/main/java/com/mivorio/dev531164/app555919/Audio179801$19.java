package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info is unavailable.
 */
final class Audio179801$19
	implements Runnable
{
	final Audio179801 owner;
	
	Audio179801$19(Audio179801 audio17)
	{
		owner = audio17;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
