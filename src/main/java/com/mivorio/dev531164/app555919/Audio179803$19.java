package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when no track info can be shown.
 */
final class Audio179803$19 implements Runnable {
    final Audio179803 this$0;

    Audio179803$19(Audio179803 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
