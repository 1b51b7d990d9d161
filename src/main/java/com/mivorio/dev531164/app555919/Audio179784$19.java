/*
 * Closes dialog 3 and tells the user through a long toast that the track info could not be
 * obtained.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179784$19 implements Runnable
{
    final Audio179784 activity;

    Audio179784$19(Audio179784 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
