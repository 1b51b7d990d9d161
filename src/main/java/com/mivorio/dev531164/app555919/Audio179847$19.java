package com.mivorio.dev531164.app555919;

import android.widget.Toast;

final class Audio179847$19 implements Runnable {
   final Audio179847 activity;

   Audio179847$19(Audio179847 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // The dialog is removed first, so the toast is not left behind an open dialog.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
