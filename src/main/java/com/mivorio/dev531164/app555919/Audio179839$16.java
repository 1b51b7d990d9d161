/*
 * Listener for a metadata fetch for one AudioItem: a successful load passes the item and its
 * TrackMetadata to the activity, and some errors store the returned HTML.
 */
package com.mivorio.dev531164.app555919;

final class Audio179839$16
  implements MetadataFetchTask.LoadListener
{
  final Audio179839 activity;
  final AudioItem item;

  Audio179839$16(Audio179839 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Audio179839.access$2800(this.activity, this.item, metadata);
  }

  @Override
  public final void onLoadError(String html, int errorCode)
  {
    // Codes -1 and -3 fall through and store the HTML in lastBadHtml; -2 and any other code return
    // without storing it.
    switch (errorCode)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = html;
  }
}
