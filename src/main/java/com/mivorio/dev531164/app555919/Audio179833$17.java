package com.mivorio.dev531164.app555919;

final class Audio179833$17
implements MetadataCallback {
    final Audio179833 activity;
    final AudioItem item;

    Audio179833$17(Audio179833 audio179833, AudioItem audioItem) {
        this.activity = audio179833;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata) {
        // Dialog 3 is dismissed before the track info fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio179833.access$4900(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year empty instead of keeping values from an
        // earlier track.
        if (mediaMetadata != null) {
            this.activity.trackInfoArtist = mediaMetadata.artist;
            this.activity.trackInfoAlbum = mediaMetadata.album;
            this.activity.trackInfoYear = mediaMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast info is always cleared because this path has only file metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio179833.access$4600(this.activity);
        this.activity.showingTrackInfo = true;
        Audio179833.access$5200(this.activity);
        this.activity.showDialog(2);
        // The event label records that the info came from MediaMetadata.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
