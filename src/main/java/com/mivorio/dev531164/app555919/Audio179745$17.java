package com.mivorio.dev531164.app555919;

/**
 * Fills the track-info fields from the MediaMetadata and shows the dialog. A null metadata leaves
 * the artist, album and year blank and still shows the dialog.
 */
final class Audio179745$17 implements MetadataCallback {
    final Audio179745 activity;
    final AudioItem item;

    Audio179745$17(Audio179745 audio179745, AudioItem audioItem) {
        this.activity = audio179745;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReady(MediaMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs never appear at once.
        this.activity.removeDialog(3);
        Audio179745.access$4900(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio179745.access$4600(this.activity);
        // showingTrackInfo is set before the dialog is shown, so it is already true when the
        // dialog is built.
        this.activity.showingTrackInfo = true;
        Audio179745.access$5200(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
