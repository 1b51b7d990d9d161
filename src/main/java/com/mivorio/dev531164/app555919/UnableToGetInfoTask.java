package com.mivorio.dev531164.app555919;

import android.widget.Toast;

// Dismisses the progress dialog and tells the user that no track info is available.
final class UnableToGetInfoTask
	implements Runnable
{

	final Audio179744 activity;

	UnableToGetInfoTask(Audio179744 audio179744)
	{
		activity = audio179744;
	}

	@Override
	public final void run()
	{
		// The progress dialog is removed first so the toast is not hidden behind it.
		activity.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
