package com.mivorio.dev531164.app555919;

/**
 * Fallback for when the track's file descriptor cannot be read. It shows track info with only the
 * title and description.
 */
final class Audio179742$18
  implements Runnable
{
  final Audio179742 audio;
  final AudioItem item;

  Audio179742$18(Audio179742 paramAudio179742, AudioItem paramAudioItem)
  {
    this.audio = paramAudio179742;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio179742.access$4900(this.audio);
    Audio179742.access$5200(this.audio);
    // The helper calls are made before the fields are filled, in a different order from the
    // metadata callback.
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio179742.access$4600(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
