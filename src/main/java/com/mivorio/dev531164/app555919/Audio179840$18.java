package com.mivorio.dev531164.app555919;

final class Audio179840$18 implements Runnable {

  final Audio179840 activity;
  final AudioItem item;

  Audio179840$18(Audio179840 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Fallback used when metadata could not be read. It shows the item's own title and
    // description, and clears every other field so stale values from a previous track do not
    // appear.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoDialog();
    this.activity.dismissTrackInfoDialog();
    Audio179840 target = this.activity;
    String title = this.item.title;
    target.trackInfoTitle = title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
