package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179746$19 implements Runnable { final Audio179746 this$0;

  Audio179746$19(Audio179746 parent)
  {
    this$0 = parent; }  @Override public final void run() { this$0.removeDialog(3);

    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
