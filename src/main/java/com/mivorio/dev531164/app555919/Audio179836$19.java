package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when no track info can be obtained.
 */
final class Audio179836$19
implements Runnable {
    final Audio179836 this$0;
    Audio179836$19(Audio179836 audio179836) {
        this.this$0 = audio179836;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
