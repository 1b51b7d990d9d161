/*
 * Shows dialog 2 with only the item's title and description, blanking the other track-info fields,
 * and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555919;

final class Audio179826$18 
    implements Runnable {

    final Audio179826     activity;
    final AudioItem val$item;

    Audio179826$18(final Audio179826 audio, final AudioItem audioItem) {
        activity = audio;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio179826.resetTrackInfo(activity);
        // prepareTrackInfoDialog is called here before the fields are filled in, whereas the
        // MediaMetadata callback calls it after updateTrackInfoViews.
        Audio179826.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio179826.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
