package com.mivorio.dev531164.app555919;

/**
 * Shows the loaded track metadata and records the text of certain failures.
 */
final class Audio179742$16
  implements TrackInfoLoader.LoadListener
{
  final Audio179742 audio;
  final AudioItem item;

  Audio179742$16(Audio179742 paramAudio179742, AudioItem paramAudioItem)
  {
    this.audio = paramAudio179742;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata)
  {
    this.audio.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onLoadFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall through to store the failure text. Every other code is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadTrackInfoHtml = paramString;
  }
}
