/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio179824 owner;

	TrackInfoErrorToast(Audio179824 owner) {
		this.owner = owner;
	}

	@Override public final void run() {
		owner.removeDialog(3);

		Toast.makeText
			(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
