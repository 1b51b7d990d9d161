package com.mivorio.dev531164.app555919;

final class Audio179862$17 implements MetadataCallback {
    final Audio179862 audio;
    final AudioItem item;

    Audio179862$17(Audio179862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(RetrievedMetadata metadata) {
        // The pending dialog is closed before the track info dialog is shown.
        audio.removeDialog(3);
        Audio179862.access$4900(audio);
        audio.trackInfoTitle = item.title;
        // A null metadata still opens the dialog, with empty artist, album and genre fields.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoGenre = metadata.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoNotes = "";
        audio.trackInfoDescription = item.description;
        Audio179862.access$4600(audio);
        audio.showingTrackInfo = true;
        Audio179862.access$5200(audio);
        audio.showDialog(2);
        // The event label records that the info came from media metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
