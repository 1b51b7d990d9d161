package com.mivorio.dev531164.app555919;

/**
 * Fills the track info fields from media metadata and swaps the progress dialog for the track info
 * dialog.
 */
final class Audio179789$17 implements MetadataCallback {

    final Audio179789 audio;
    final AudioItem item;

    Audio179789$17(Audio179789 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        // Dialog 3 is closed before dialog 2 is shown, so the two never appear together.
        audio.removeDialog(3);

        audio.clearTrackInfoFields();
        audio.trackInfoTitle = item.title;

        if (mediametadata != null) {
            audio.trackInfoArtist = mediametadata.artist;
            audio.trackInfoAlbum = mediametadata.album;
            audio.trackInfoYear = mediametadata.year;
        } else {
            // Fields are set to empty strings rather than left null when no metadata came back.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.notifyTrackInfoShown();
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
