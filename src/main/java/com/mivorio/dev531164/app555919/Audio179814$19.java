package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {

    TrackInfoErrorRunnable(final Audio179814 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }

    final Audio179814 owner;
}
