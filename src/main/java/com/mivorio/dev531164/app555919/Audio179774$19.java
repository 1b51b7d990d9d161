/*
 * Removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179774$19
	implements Runnable
{

	Audio179774$19(Audio179774 audio179774)
	{
		activity = audio179774;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio179774 activity;
}
