package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179766$19
    implements Runnable
{

    final Audio179766 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so that it does not stay on
        // screen behind the message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio179766$19(Audio179766 audio179766)
    {
        owner = audio179766;
    }
}
