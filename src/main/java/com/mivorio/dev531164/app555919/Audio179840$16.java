package com.mivorio.dev531164.app555919;

final class Audio179840$16 implements TrackMetadataLoader.LoadListener {

  final Audio179840 activity;
  final AudioItem item;

  Audio179840$16(Audio179840 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onStatus(String html, int code) {
    // Only codes -3 and -1 keep the returned HTML on the activity; every other code is ignored.
    switch(code) {
    case -3:
    case -1:
      this.activity.lastBadHtml = html;
    default:
      break;
    }

  }
}
