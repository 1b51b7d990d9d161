package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179833$19
implements Runnable {
    final Audio179833 activity;

    Audio179833$19(Audio179833 audio179833) {
        this.activity = audio179833;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
