package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179863$19 implements Runnable {

    final Audio179863 activity;

    Audio179863$19(Audio179863 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Passing 1 as the duration equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
