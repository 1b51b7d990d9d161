package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179757$19 implements Runnable
{
    final Audio179757 owner;

    Audio179757$19(final Audio179757 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
