package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class UnableToGetInfoTask
    implements Runnable
{

    final Audio179798 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    UnableToGetInfoTask(Audio179798 audio179798)
    {
        activity = audio179798;
    }
}
