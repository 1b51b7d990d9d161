package com.mivorio.dev531164.app555919;

/**
 * Fallback for a failed asset read: shows the track info dialog with only the item title and
 * description.
 */
final class Audio179751$18 implements Runnable {
  final /* synthetic */ Audio179751 this$0;
  
  final /* synthetic */ AudioItem val$item;
  
  Audio179751$18(Audio179751 param1Audio179751, AudioItem param1AudioItem) {
    this.this$0 = param1Audio179751;
    this.val$item = param1AudioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.hideProgress();
    // Unlike the metadata callback, this prepares the dialog before the fields are set.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.clearTrackInfoState();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
