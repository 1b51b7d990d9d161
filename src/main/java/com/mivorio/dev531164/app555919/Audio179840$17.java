package com.mivorio.dev531164.app555919;

final class Audio179840$17 implements MetadataCallback {

  final Audio179840 activity;
  final AudioItem item;

  Audio179840$17(Audio179840 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(MediaMetadata metadata) {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoDialog();
    Audio179840 target = this.activity;
    String title = this.item.title;
    target.trackInfoTitle = title;
    // With null metadata the fields are cleared to empty strings, so values from an earlier track
    // are not shown.
    if(metadata != null) {
      target = this.activity;
      String value = metadata.artist;
      target.trackInfoArtist = value;
      target = this.activity;
      value = metadata.album;
      target.trackInfoAlbum = value;
      target = this.activity;
      value = metadata.year;
      target.trackInfoYear = value;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    // Always cleared here, because this path has no Shoutcast data.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.dismissTrackInfoDialog();
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
