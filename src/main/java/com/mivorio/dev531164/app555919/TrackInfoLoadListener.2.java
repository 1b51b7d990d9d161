package com.mivorio.dev531164.app555919;

/**
 * Forwards ICY metadata loads to the owning screen and keeps the HTML body for errors -3 and -1.
 */
final class TrackInfoLoadListener implements LoadListener {
    final AudioItem item;
    final Audio179782 owner;

    TrackInfoLoadListener(Audio179782 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showIcyTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the HTML. Every other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
        }
    }
}
