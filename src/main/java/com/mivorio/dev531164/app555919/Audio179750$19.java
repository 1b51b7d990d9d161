package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179750$19 implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio179750$19(Audio179750 audio179750)
    {
        super();
        audio = audio179750;
    }

    private final Audio179750 audio;
}
