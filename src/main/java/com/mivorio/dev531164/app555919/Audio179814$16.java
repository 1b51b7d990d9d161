package com.mivorio.dev531164.app555919;

final class TrackInfoLoadListener
implements MetadataFetchTask.LoadListener {

    TrackInfoLoadListener(  final Audio179814 owner, final AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Only error types -3 and -1 keep the HTML on the owner; all other types are ignored.
     */
    @Override
    public final void onLoadError(final String html, final int type) {
        switch (type) {
            case -3:
            case -1:
                owner.lastTrackInfoHtml = html;
                break;
            default:
                break;
        }
    }

    final Audio179814 owner;
    final AudioItem item;
}
