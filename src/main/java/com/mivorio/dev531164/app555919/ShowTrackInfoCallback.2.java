package com.mivorio.dev531164.app555919;

final class ShowTrackInfoCallback implements MetadataCallback {
  final Audio179853 audio;
  final AudioItem item;

  ShowTrackInfoCallback(final Audio179853 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(final MediaMetadata metadata) {
    // Dialog 3 is removed and dialog 2 shown; the numbers must match the IDs used by Audio179853.
    audio.removeDialog(3);
    audio.hideLoadingState();
    audio.mTrackInfoTitle = item.title;
    if (metadata != null) {
      audio.mTrackInfoArtist = metadata.artist;
      audio.mTrackInfoAlbum = metadata.album;
      audio.mTrackInfoYear = metadata.year;
    } else {
      audio.mTrackInfoArtist = "";
      audio.mTrackInfoAlbum = "";
      audio.mTrackInfoYear = "";
    }

    audio.mTrackInfoShoutcast = "";
    audio.mTrackInfoDescription = item.description;
    audio.refreshTrackInfoState();
    audio.mShowingTrackInfo = true;
    audio.prepareTrackInfoView();
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
