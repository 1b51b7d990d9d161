/*
 * Closes dialog 3 on the owner and shows a long Toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

// Display unable to get track info error
final class UnableToGetTrackInfoTask implements Runnable {

    final Audio179819 owner;

    UnableToGetTrackInfoTask(Audio179819 parent) {
        this.owner = parent;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
