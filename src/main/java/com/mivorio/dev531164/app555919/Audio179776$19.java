package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179776$19 implements Runnable
{
	final Audio179776 owner;

	Audio179776$19(Audio179776 audio179776)
	{
		owner = audio179776;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration value of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
