package com.mivorio.dev531164.app555919;

/**
 * Listener that shows track info once metadata loads, and keeps the returned HTML for status codes
 * -3 and -1.
 */
final class Audio179845$16 implements TrackMetadataLoader.LoadListener {
    final Audio179845 outer;
    final AudioItem item;

    Audio179845$16(Audio179845 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onLoadFailed(String html, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                // Other failure codes are ignored and leave lastBadHtml as it was.
                outer.lastBadHtml = html;
                break;
        }
    }
}
