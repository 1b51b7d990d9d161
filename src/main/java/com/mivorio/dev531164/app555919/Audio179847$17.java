package com.mivorio.dev531164.app555919;

final class Audio179847$17 implements TrackInfoListener {
   final Audio179847 activity;
   final AudioItem item;

   Audio179847$17(Audio179847 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      // The track info fields are reset and filled in before the content layout is rebuilt, so the
      // new layout shows the new values. When there is no metadata, the artist, album and year are
      // set to empty strings instead of left null.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.setContentLayout();
      this.activity.showingTrackInfo = true;
      this.activity.updateSeekBar();
      this.activity.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
