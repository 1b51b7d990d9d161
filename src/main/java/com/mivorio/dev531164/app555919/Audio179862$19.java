package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179862$19 implements Runnable {
    final Audio179862 audio;

    Audio179862$19(Audio179862 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The pending dialog is closed so the toast is not shown behind it.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
