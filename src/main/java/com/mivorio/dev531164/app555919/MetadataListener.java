package com.mivorio.dev531164.app555919;

/**
 * Fills the track info dialog from MediaMetadata for one track, falling back to blank fields when
 * no metadata came back.
 */
final class MetadataListener implements MetadataCallback
{
  final Audio179755 owner;
  final AudioItem track;
  
  MetadataListener(Audio179755 audio179755, AudioItem audioItem)
  {
    this.owner = audio179755;
    this.track = audioItem;
  }
  
  @Override
  public final void onResult(MediaMetadata metaData)
  {
    // Dialog 3 is dropped before dialog 2 is shown; the same pattern appears in the other
    // runnables.
    this.owner.removeDialog(3);
    this.owner.clearLastBadTrackInfo();
    this.owner.trackInfoTitle = this.track.title;
    if (metaData != null)
    {
      this.owner.trackInfoArtist = metaData.artist;
      this.owner.trackInfoAlbum = metaData.album;
      this.owner.trackInfoYear = metaData.year;
    }
    else
    {
      // Blanks clear values left over from the previously shown track.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    // The tags must be converted after every field is set and before the dialog is prepared and
    // shown.
    this.owner.convertInfoTags();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
