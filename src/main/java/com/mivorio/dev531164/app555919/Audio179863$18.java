package com.mivorio.dev531164.app555919;

final class Audio179863$18 implements Runnable {

    final Audio179863 activity;
    final AudioItem item;

    Audio179863$18(Audio179863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback when metadata cannot be read: only title and description from the
        // item are shown.
        activity.removeDialog(3);
        activity.finishTrackInfoLookup();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
