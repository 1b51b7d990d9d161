package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179745$19 implements Runnable {
    final Audio179745 activity;

    Audio179745$19(Audio179745 audio179745) {
        this.activity = audio179745;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not
        // hidden behind it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
