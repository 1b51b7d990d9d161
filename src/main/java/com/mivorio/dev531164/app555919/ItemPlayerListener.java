package com.mivorio.dev531164.app555919;

/**
 * Receives the metadata fetch results for one track and hands them to the owning Audio179755.
 */
final class ItemPlayerListener implements MetadataFetchTask.LoadListener
{
  final Audio179755 owner;
  final AudioItem track;
  
  ItemPlayerListener(Audio179755 audio179755, AudioItem audioItem)
  {
    this.owner = audio179755;
    this.track = audioItem;
  }
  
  @Override
  public final void onLoadError(String stringHtml, int error)
  {
    switch (error)
    {
    // Only errors -3 and -1 record the HTML; other error codes are ignored.
    case -3: 
    case -1: 
      this.owner.lastBadTrackInfoHtml = stringHtml;
    }
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    Audio179755.showStationInfo(this.owner, this.track, metadata);
  }
}
