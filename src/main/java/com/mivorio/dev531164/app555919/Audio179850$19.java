package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179850$19 implements Runnable
{
    final Audio179850 this$0;
    
    Audio179850$19(final Audio179850 audio) {

        this$0 = audio;
    }
    
    @Override
    public final void run() {

        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
