package com.mivorio.dev531164.app555919;

final class Audio179847$16 implements DownloadListener2.MetadataListener {
   final Audio179847 activity;
   final AudioItem item;

   Audio179847$16(Audio179847 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataResult(MetadataResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   /**
    * Codes -3 and -1 keep the returned HTML on the activity. Code -2 and all other codes ignore
    * it.
    */
   @Override
   public final void onMetadataError(String html, int errorCode) {
      switch(errorCode) {
      case -3:
         this.activity.lastBadTrackInfoHtml = html;
      case -2:
      default:
         break;
      case -1:
         this.activity.lastBadTrackInfoHtml = html;
      }

   }
}
