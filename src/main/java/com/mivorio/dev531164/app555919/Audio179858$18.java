package com.mivorio.dev531164.app555919;

final class Audio179858$18
  implements Runnable
{
  final Audio179858 this$0;
  final AudioItem val$item;

  Audio179858$18(Audio179858 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Fallback when the file descriptor cannot be read: only the item's own title and description
    // are shown, and every other field is blanked.
    this.this$0.removeDialog(3);
    this.this$0.pauseAudio();
    this.this$0.startPlayback();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.buildTrackInfoString();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
