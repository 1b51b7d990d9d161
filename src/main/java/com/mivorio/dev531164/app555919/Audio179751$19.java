package com.mivorio.dev531164.app555919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio179751$19 implements Runnable {
  final /* synthetic */ Audio179751 this$0;
  
  Audio179751$19(Audio179751 param1Audio179751) {
    this.this$0 = param1Audio179751;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
