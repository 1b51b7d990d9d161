package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user track info is unavailable, without opening the info
 * dialog.
 */
final class TrackInfoToastRunnable implements Runnable
{
	final Audio179809 owner;

	TrackInfoToastRunnable(final Audio179809 owner_)
	{
		owner = owner_;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
