/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179802$19 implements Runnable {
    final Audio179802 owner;

    Audio179802$19(Audio179802 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
