package com.mivorio.dev531164.app555919;

/**
 * Fills the track info dialog from retrieved media metadata, or with blanks when none was found.
 */
final class Audio179861$17 implements MetadataCallback {

    /**
     * Outer instance of {@link Audio179861}.
     */
    final Audio179861 activity;

    /**
     * Track for which metadata is being fetched.
     */
    final AudioItem track;

    /**
     * Creates a new callback.
     * @param o the owner.
     * @param t the track for which metadata is being fetched.
     */
    Audio179861$17(final Audio179861 o, final AudioItem t) {
        this.activity = o;
        this.track = t;
    }

    @Override
    public final void onMetadataRetrieved(MediaMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 is shown. Dialog 3 is removed on every result path
        // here and in the other handlers.
        activity.removeDialog(3);
        // Reset comes first so that fields not set below do not carry over from an earlier track.
        Audio179861.resetTrackInfo(activity);
        activity.trackInfoTitle = track.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            // Empty strings, not nulls, are stored when there is no metadata, matching the error
            // handler.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio179861.refreshTrackInfoViews(activity);
        // Set before prepareTrackInfoDialog, which runs after the fields and views are filled.
        activity.showingTrackInfo = true;
        Audio179861.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        MetricsUtils.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
