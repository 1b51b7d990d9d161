package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user the track info could not be loaded.
 */
final class ToastErrorRunnable implements Runnable
{
  final Audio179755 owner;
  
  ToastErrorRunnable(Audio179755 audio179755) {
    this.owner = audio179755;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
