package com.mivorio.dev531164.app555919;

final class Audio179847$18 implements Runnable {
   final Audio179847 activity;
   final AudioItem item;

   Audio179847$18(Audio179847 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Used when metadata cannot be read. Only the item's own title and description are shown,
      // and every other field is set to an empty string before the layout is rebuilt.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.updateSeekBar();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.setContentLayout();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
