/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking the other
 * track-info fields.
 */
package com.mivorio.dev531164.app555919;

final class Audio179839$18
  implements Runnable
{
  final Audio179839 activity;
  final AudioItem item;

  Audio179839$18(Audio179839 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio179839.access$4900(this.activity);
    Audio179839.access$5200(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio179839.access$4600(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    // The analytics label marks that track info came from the AssetFileDescriptor error path and
    // not from metadata.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
