/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179807$19
  implements Runnable
{
  final Audio179807 this$0;
  
  Audio179807$19(Audio179807 audio)
  {
    this.this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The literal 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
