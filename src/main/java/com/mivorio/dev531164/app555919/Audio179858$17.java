package com.mivorio.dev531164.app555919;

final class Audio179858$17
  implements MetadataCallback
{
  final Audio179858 this$0;
  final AudioItem val$item;

  Audio179858$17(Audio179858 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onMetadataRetrieved(MediaMetadata metadata)
  {
    // Closes dialog 3 before the info dialog opens. Blank fields fill in for null metadata so
    // buildTrackInfoString never reads stale values.
    this.this$0.removeDialog(3);
    this.this$0.pauseAudio();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // No shoutcast data comes from this metadata, so the previous value is cleared.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.buildTrackInfoString();
    this.this$0.showingTrackInfo = true;
    this.this$0.startPlayback();
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
