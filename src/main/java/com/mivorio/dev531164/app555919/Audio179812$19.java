/*
 * Runnable that removes the activity's dialog 3 and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179812$19
        implements Runnable
{
    final Audio179812 audio;

    Audio179812$19(Audio179812 audioActivity)
    {
        audio = audioActivity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
