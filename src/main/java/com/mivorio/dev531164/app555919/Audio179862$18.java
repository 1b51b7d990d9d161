package com.mivorio.dev531164.app555919;

final class Audio179862$18 implements Runnable {
    final Audio179862 audio;
    final AudioItem item;

    Audio179862$18(Audio179862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio179862.access$4900(audio);
        // Unlike the metadata callback, this calls access$5200 before the fields are filled.
        Audio179862.access$5200(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoNotes = "";
        audio.trackInfoDescription = item.description;
        Audio179862.access$4600(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The event label records the AssetFileDescriptor error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
