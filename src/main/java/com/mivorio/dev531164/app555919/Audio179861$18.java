package com.mivorio.dev531164.app555919;

/**
 * Error path that still shows the track info dialog, using only the track's own title and
 * description.
 */
final class Audio179861$18 implements Runnable {

    /**
     * Outer instance of {@link Audio179861}.
     */
    final Audio179861 activity;

    /**
     * Track for which metadata is being fetched.
     */
    final AudioItem track;

    /**
     * Creates a new runnable which handles errors extracting metadata.
     * @param o the owner.
     * @param t the track for which metadata is being fetched.
     */
    Audio179861$18(final Audio179861 o, final AudioItem t) {
        this.activity = o;
        this.track = t;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio179861.resetTrackInfo(activity);
        // The dialog is prepared before the fields are filled and before showingTrackInfo is set,
        // the reverse of the order in the success callback.
        Audio179861.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio179861.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        MetricsUtils.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
