/*
 * Passes metadata results for one captured audio item to the outer activity and keeps selected
 * status messages there.
 */
package com.mivorio.dev531164.app555919;

final class Audio179807$16 implements DownloadListener2.MetadataListener
{
  final Audio179807 this$0;
  final AudioItem val$item;
  
  Audio179807$16(Audio179807 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onMetadataResult(MetadataResult result)
  {
    // Passes along the item captured at construction, so each listener reports results for its own
    // item.
    Audio179807.access$2800(this.this$0, this.val$item, result);
  }
  
  @Override
  public final void onMessage(String message, int code)
  {
    // Only the messages for codes -3 and -1 are kept
    switch (code)
    {
    case -3:
    case -1:
      // Overwrites any earlier message; other codes leave it unchanged.
      this.this$0.metadataMessage = message;
      break;
    default: 
      break;
    }
  }
}
