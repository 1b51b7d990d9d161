package com.mivorio.dev531164.app555919;

/**
 * Fills the track info fields for one item and shows dialog 2 once its media metadata arrives.
 */
final class Audio179751$17 implements MetadataCallback {
  final /* synthetic */ Audio179751 this$0;
  
  final /* synthetic */ AudioItem val$item;
  
  Audio179751$17(Audio179751 param1Audio179751, AudioItem param1AudioItem) {
    this.this$0 = param1Audio179751;
    this.val$item = param1AudioItem;
  }
  
  @Override
  public final void onMetadata(MediaMetadata param1MediaMetadata) {
    // Dialog 3 and the progress indicator are cleared first so they do not stay over the track
    // info dialog.
    this.this$0.removeDialog(3);
    this.this$0.hideProgress();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (param1MediaMetadata != null) {
      this.this$0.trackInfoArtist = param1MediaMetadata.artist;
      this.this$0.trackInfoAlbum = param1MediaMetadata.album;
      this.this$0.trackInfoYear = param1MediaMetadata.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.clearTrackInfoState();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
