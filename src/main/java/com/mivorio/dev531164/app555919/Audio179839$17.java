/*
 * Callback that fills the activity's track-info fields for one item from MediaMetadata, shows
 * dialog 2 and records an analytics event.
 */
package com.mivorio.dev531164.app555919;

final class Audio179839$17
  implements MetadataCallback
{
  final Audio179839 activity;
  final AudioItem item;

  Audio179839$17(Audio179839 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata)
  {
    this.activity.removeDialog(3);
    Audio179839.access$4900(this.activity);
    this.activity.trackInfoTitle = this.item.title;

    // Null metadata blanks the artist, album and year so that values from an earlier track are not
    // shown.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // MediaMetadata supplies no shoutcast value, so this path always clears it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio179839.access$4600(this.activity);
    this.activity.showingTrackInfo = true;
    Audio179839.access$5200(this.activity);
    this.activity.showDialog(2);
    // The "MediaMetadata" label tells this path apart from the AssetFileDescriptor error fallback.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
