/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179826$19 implements Runnable {

    final Audio179826     activity;

    Audio179826$19(final Audio179826 audio) 
    {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
