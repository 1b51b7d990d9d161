/*
 * Shows track info once media metadata arrives. It closes dialog 3 and shows the ad. The title and
 * description come from the AudioItem and artist, album and year from the metadata. The text is
 * then refreshed, scrolled to the top and shown in dialog 2, and the event is logged with
 * MediaMetadata as its source.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio179778 activity;
    final AudioItem item;
    TrackInfoMetadataCallback(Audio179778 a, AudioItem i) {
        activity = a;
        item = i;
    }
    @Override
    public final void onMetadataRetrieved(MediaMetadata metadata) {
        activity.removeDialog(3);
        activity.showTrackInfoAd();
        activity.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year left blank.
        if(metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoTextView();
        activity.showingTrackInfo = true;
        activity.trackInfoTextViewScroller.scrollTo(0, 0);
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
