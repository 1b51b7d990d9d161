/*
 * Runnable that closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be retrieved.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179747$19
    implements Runnable
{

    final Audio179747 this$0;

    Audio179747$19(Audio179747 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
