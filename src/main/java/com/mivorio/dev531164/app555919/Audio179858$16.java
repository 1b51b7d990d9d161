package com.mivorio.dev531164.app555919;

/**
 * Stores the raw response for codes -1 and -3 only; other errors are ignored and no dialog is
 * closed.
 */
final class Audio179858$16
  implements MetadataFetchTask.LoadListener
{
  final Audio179858 this$0;
  final AudioItem val$item;

  Audio179858$16(Audio179858 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Called back on the fetch task's thread, so showTrackInfo must be safe to run there.
    this.this$0.showTrackInfo(this.val$item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.this$0.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
