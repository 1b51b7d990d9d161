package com.mivorio.dev531164.app555919;

/**
 * Listener that fetches track metadata for a track info display.
 */
final class Audio179861$16 implements MetadataFetchTask.LoadListener {

    /**
     * Outer instance of {@link Audio179861}.
     */
    final Audio179861 activity;

    /**
     * Track for which metadata is being fetched.
     */
    final AudioItem track;

    /**
     * Creates a new listener.
     * @param o the owner.
     * @param t the track for which metadata is being fetched.
     */
    Audio179861$16(final Audio179861 o, final AudioItem t) {
        this.activity = o;
        this.track = t;
    }

    @Override
    public final void onContentLoaded(final String metadatacontent, final int metadatacontenttype) {
        // Content types -3 and -1 keep the raw content on the activity. Every other type is
        // ignored.
        switch(metadatacontenttype) {
            case -3:
            case -1:
            {
                activity.lastBadHtml = metadatacontent;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.showTrackInfo(track, metadata);
    }

}
