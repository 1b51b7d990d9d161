/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable
{
		final Audio179864 owner;
		TrackInfoToastRunnable(Audio179864 owner) {
			this.owner = owner;
		}
		
		public void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
}
