/*
 * Runnable that shows track info using only the item's title and description, blanking the other
 * fields, and logs the event as an asset-file-descriptor error.
 */
package com.mivorio.dev531164.app555919;

final class Audio179807$18
  implements Runnable
{
  final Audio179807 this$0;
  final AudioItem val$item;
  
  Audio179807$18(Audio179807 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio179807.access$4900(this.this$0);
    Audio179807.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Blank strings overwrite any values left by a previously shown track.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio179807.access$4600(this.this$0);
    // The flag is set after all fields are filled.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
