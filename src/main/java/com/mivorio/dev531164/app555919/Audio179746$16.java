package com.mivorio.dev531164.app555919;

final class Audio179746$16
	implements MetadataFetchTask.LoadListener
{
  final Audio179746 owner;
  final AudioItem item;

  Audio179746$16(Audio179746 parent, AudioItem audioItem)
  {
    owner = parent;item = audioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Audio179746.access$2800(owner, item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    default:
      break;
    case -1:
    case -3:
      owner.lastBadHtml = html;
      break;
    }
  }
}
