package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when no track info could be obtained.
 */
final class Audio179742$19
  implements Runnable
{
  final Audio179742 audio;

  Audio179742$19(Audio179742 paramAudio179742)
  {
    this.audio = paramAudio179742;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
