/*
 * Closes dialog 3 on the activity and shows a long toast saying that track info could not be
 * loaded.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio179778 activity;
    TrackInfoErrorNotifier(Audio179778 a) {
        activity = a;
    }
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
