package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched at all.
 */
final class Audio179789$19 implements Runnable {

    final Audio179789 audio;

    Audio179789$19(Audio179789 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
