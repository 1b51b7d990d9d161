package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class TrackInfoErrorToastTask implements Runnable {
  final Audio179853 audio;

  TrackInfoErrorToastTask(final Audio179853 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Closes dialog 3 so it does not stay open behind the toast.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
