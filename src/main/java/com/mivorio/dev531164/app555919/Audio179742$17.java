package com.mivorio.dev531164.app555919;

/**
 * Fills the track-info fields from retrieved metadata and then opens dialog 2.
 */
final class Audio179742$17
  implements MetadataCallback
{
  final Audio179742 audio;
  final AudioItem item;

  Audio179742$17(Audio179742 paramAudio179742, AudioItem paramAudioItem)
  {
    this.audio = paramAudio179742;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataRetrieved(MediaMetadata paramMediaMetadata)
  {
    this.audio.removeDialog(3);
    Audio179742.access$4900(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // With no metadata, the artist, album and year are cleared so no values from an earlier track
    // are shown.
    if (paramMediaMetadata != null)
    {
      this.audio.trackInfoArtist = paramMediaMetadata.artist;
      this.audio.trackInfoAlbum = paramMediaMetadata.album;
      this.audio.trackInfoYear = paramMediaMetadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio179742.access$4600(this.audio);
    // Set before showDialog so the dialog is built with the flag already true.
    this.audio.showingTrackInfo = true;
    Audio179742.access$5200(this.audio);
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
