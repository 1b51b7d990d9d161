package com.mivorio.dev531164.app555919;

/**
 * Callback that replaces the progress dialog with the track info dialog, using the media metadata
 * when it is available.
 */
final class Audio179845$17 implements MetadataCallback {
    final Audio179845 outer;
    final AudioItem item;

    Audio179845$17(Audio179845 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata m) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = this.item.title;
        // With no metadata, the artist, album and year are blanked so nothing from an earlier
        // track is shown.
        if (m != null) {
            outer.trackInfoArtist = m.artist;
            outer.trackInfoAlbum = m.album;
            outer.trackInfoYear = m.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // Prepared only after the fields are filled, unlike the error path, which prepares first.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
