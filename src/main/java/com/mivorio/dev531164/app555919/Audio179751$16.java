package com.mivorio.dev531164.app555919;

/**
 * Sends the loaded metadata on to the track info display for the item this listener was created
 * for.
 */
final class Audio179751$16 implements MetadataFetchTask.LoadListener {
  final /* synthetic */ Audio179751 this$0;
  final /* synthetic */ AudioItem val$item;
  
  Audio179751$16(Audio179751 param1Audio179751, AudioItem param1AudioItem) {
    this.this$0 = param1Audio179751;
    this.val$item = param1AudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata param1TrackMetadata) {
    this.this$0.showTrackInfo(this.val$item, param1TrackMetadata);
  }
  
  @Override
  public final void onLoadError(String param1String, int param1Int) {
    // Only codes -3 and -1 store the URL in lastBadPageUrl; any other error code is ignored.
    switch (param1Int) {
      case -3:
      case -1:
        this.this$0.lastBadPageUrl = param1String;
        return;
    } 
  }
}
