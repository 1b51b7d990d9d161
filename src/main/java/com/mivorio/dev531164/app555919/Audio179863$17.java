package com.mivorio.dev531164.app555919;

final class Audio179863$17 implements MetadataCallback {

    final Audio179863 activity;
    final AudioItem item;

    Audio179863$17(Audio179863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata data) {
        // Dialog 3 is dismissed and the lookup finished before the track info fields are filled
        // and dialog 2 is shown.
        activity.removeDialog(3);
        activity.finishTrackInfoLookup();
        activity.trackInfoTitle = this.item.title;
        if (data != null) {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        } else {
            // Without metadata the fields are set to empty strings so values from an earlier track
            // are not shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
