package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of the track info dialog.
 */
final class TrackInfoFailureTask implements Runnable {
    final Audio179782 owner;

    TrackInfoFailureTask(Audio179782 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);      // "getting track info" dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
