package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when no track info can be shown.
 */
final class Audio179792$19 implements Runnable
{
	final Audio179792 activity;

	Audio179792$19(Audio179792 paramAudio179792)
	{
		this.activity = paramAudio179792;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
