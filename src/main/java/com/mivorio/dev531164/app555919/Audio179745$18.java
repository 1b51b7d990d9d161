package com.mivorio.dev531164.app555919;

/**
 * Used when metadata cannot be read. It shows the track-info dialog with only the title and
 * description.
 */
final class Audio179745$18 implements Runnable {
    final Audio179745 activity;
    final AudioItem item;

    Audio179745$18(Audio179745 audio179745, AudioItem audioItem) {
        this.activity = audio179745;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio179745.access$4900(this.activity);
        Audio179745.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio179745.access$4600(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
