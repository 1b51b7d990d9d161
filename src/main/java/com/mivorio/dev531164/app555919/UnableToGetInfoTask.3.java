package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio179810 owner;

    UnableToGetInfoTask(Audio179810 owner) {
        this.owner = owner;
    }

    /**
     * Tells the user that the track info could not be read.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so the two are not shown together.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
