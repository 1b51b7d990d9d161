package com.mivorio.dev531164.app555919;

final class ShowTrackInfoErrorTask implements Runnable {
  final Audio179853 audio;
  final AudioItem item;

  ShowTrackInfoErrorTask(final Audio179853 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is shown, with the same fields as the success path
    // except artist, album and year, which stay empty.
    audio.removeDialog(3);
    audio.hideLoadingState();
    audio.prepareTrackInfoView();
    audio.mTrackInfoTitle = item.title;
    audio.mTrackInfoArtist = "";
    audio.mTrackInfoAlbum = "";
    audio.mTrackInfoYear = "";
    audio.mTrackInfoShoutcast = "";
    audio.mTrackInfoDescription = item.description;
    audio.refreshTrackInfoState();
    audio.mShowingTrackInfo = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
