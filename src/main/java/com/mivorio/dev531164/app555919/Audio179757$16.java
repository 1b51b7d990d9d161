package com.mivorio.dev531164.app555919;

/**
 * Callback for a metadata fetch of one track.
 */
final class Audio179757$16 implements MetadataFetchTask.LoadListener
{
    final Audio179757 owner;
    final AudioItem item;

    Audio179757$16(final Audio179757 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only errors -3 and -1 keep the returned HTML. All other error codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.owner.lastBadTrackHtml = s;
                break;
            }
            default:
                break;
        }
    }
}
