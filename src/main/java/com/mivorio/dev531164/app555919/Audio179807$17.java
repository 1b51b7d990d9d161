/*
 * Fills the outer activity's track-info fields from a captured item and its looked-up metadata,
 * then shows the track-info dialog and logs the event.
 */
package com.mivorio.dev531164.app555919;

final class Audio179807$17 implements TrackInfoListener
{
  final Audio179807 this$0;
  final AudioItem val$item;
  
  Audio179807$17(Audio179807 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // Removes dialog 3 before refilling the fields and showing dialog 2.
    this.this$0.removeDialog(3);
    Audio179807.access$4900(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null metadata, artist, album and year become empty strings, so values from an earlier
    // track never carry over.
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
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio179807.access$4600(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio179807.access$5200(this.this$0);
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
