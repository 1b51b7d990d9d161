package com.mivorio.dev531164.app555919;

final class Audio179833$18
implements Runnable {
    final Audio179833 activity;
    final AudioItem item;

    Audio179833$18(Audio179833 audio179833, AudioItem audioItem) {
        this.activity = audio179833;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when reading the file fails: only the title and description come from the item.
        this.activity.removeDialog(3);
        Audio179833.access$4900(this.activity);
        Audio179833.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio179833.access$4600(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The label separates this error path from the MediaMetadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
