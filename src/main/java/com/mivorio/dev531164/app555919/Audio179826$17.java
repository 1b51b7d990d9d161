/*
 * Fills the activity's track-info fields from MediaMetadata for the captured item, then removes
 * dialog 3 and shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555919;

final class Audio179826$17 implements MetadataCallback {

    final Audio179826     activity;
    final AudioItem val$item;

    Audio179826$17(final Audio179826 audio, final AudioItem audioItem) {
        activity = audio;
        val$item = audioItem;
    }

    @Override
    public final void onMediaMetadata(MediaMetadata metadata) {
        activity.removeDialog(3);
        Audio179826.resetTrackInfo(activity);
        activity.trackInfoTitle = val$item.title;
        // Null metadata still shows the dialog: artist, album and year are blank, while the title
        // and description come from the item.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio179826.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio179826.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
