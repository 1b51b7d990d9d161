/*
 * Shows track info built only from the AudioItem. It closes dialog 3, shows the track-info ad and
 * resets the scroll. It fills in the item's title and description, blanks artist, album, year and
 * shoutcast, and then opens dialog 2. The analytics event records the AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoFallbackTask implements Runnable {
    final Audio179778 activity;
    final AudioItem item;
    TrackInfoFallbackTask(Audio179778 a, AudioItem i) {
        activity = a;
        item = i;
    }
    public final void run() {
        activity.removeDialog(3);
        activity.showTrackInfoAd();
        activity.trackInfoTextViewScroller.scrollTo(0, 0);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoTextView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
