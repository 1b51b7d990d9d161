/*
 * Dismisses dialog 3 and shows a long toast (duration 1, Toast.LENGTH_LONG) saying the track info
 * could not be obtained.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179783$19 implements Runnable {
    final Audio179783 owner;

    Audio179783$19(Audio179783 this$0) {
        this.owner = this$0;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
