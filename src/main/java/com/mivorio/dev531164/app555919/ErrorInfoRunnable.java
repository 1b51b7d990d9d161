package com.mivorio.dev531164.app555919;

/**
 * Shows the track info dialog with only the title and description when reading the track's asset
 * descriptor failed.
 */
final class ErrorInfoRunnable implements Runnable
{
  final Audio179755 owner;
  final AudioItem track;
  
  ErrorInfoRunnable(Audio179755 audio179755, AudioItem audioItem)
  {
    this.owner = audio179755;
    this.track = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearLastBadTrackInfo();
    // Unlike MetadataListener, this prepares the dialog before setting the fields; it relies on
    // showDialog(2) to display them.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.convertInfoTags();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
