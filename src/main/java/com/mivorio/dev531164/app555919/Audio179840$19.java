package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179840$19 implements Runnable {

  final Audio179840 activity;

  Audio179840$19(Audio179840 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // 1 is the duration argument, passed as a raw value; it matches Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
