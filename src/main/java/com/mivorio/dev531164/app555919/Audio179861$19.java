package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Error path that shows no dialog and only tells the user track info could not be loaded.
 */
final class Audio179861$19 implements Runnable {

    /**
     * Outer instance of {@link Audio179861}.
     */
    final Audio179861 activity;

    /**
     * Creates a new runnable which handles errors extracting metadata.
     * @param o the owner.
     */
    Audio179861$19(final Audio179861 o) {
        this.activity = o;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
