/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    private final Audio179817 owner;

    UnableToGetTrackInfoRunnable(Audio179817 audio179817) {
        owner = audio179817;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
