package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179858$19
  implements Runnable
{
  final Audio179858 this$0;

  Audio179858$19(Audio179858 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    // Duration 1 is Toast.LENGTH_LONG; this closes dialog 3 without opening the info dialog.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
