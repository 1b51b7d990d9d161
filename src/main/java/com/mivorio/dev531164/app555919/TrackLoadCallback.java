package com.mivorio.dev531164.app555919;

/**
 * Forwards loaded metadata to the screen and keeps the HTML from certain failed loads.
 */
final class TrackLoadCallback implements MetadataFetcher.LoadListener {
  final Audio179853 audio;
  final AudioItem item;

  TrackLoadCallback(final Audio179853 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(final TrackMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onLoadError(final String html, final int status) {
    // Only statuses -3 and -1 keep the returned HTML; all other errors are ignored.
    switch (status) {
      case -3:
        audio.mLastBadHtml = html;
        break;
      case -1:
        audio.mLastBadHtml = html;
        break;
    }
  }
}
