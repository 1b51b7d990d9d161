package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/* package-private */ final class UnableToGetInfoRunnable 
implements Runnable {
	final Audio179838 owner;

	UnableToGetInfoRunnable(Audio179838 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The dialog is removed before the toast so it does not stay on screen after the failure.
		owner.removeDialog(3);

		Toast.makeText(owner, 
				((int)R.string.unable_to_get_track_info),
				Toast.LENGTH_LONG).show();
	}
}
