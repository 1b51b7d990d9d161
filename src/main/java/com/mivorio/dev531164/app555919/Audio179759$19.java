package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179759$19
        implements Runnable
{

    Audio179759$19(Audio179759 audio179759)
    {
        this$0 = audio179759;
    }

    @Override
    public final void run()
    {
        // The progress dialog is removed before the error toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }

    final Audio179759 this$0;
}
