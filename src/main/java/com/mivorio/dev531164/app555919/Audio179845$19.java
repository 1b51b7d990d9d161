package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio179845$19 implements Runnable {
    final Audio179845 outer;

    Audio179845$19(Audio179845 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
