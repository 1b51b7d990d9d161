package com.mivorio.dev531164.app555919;

/**
 * Fallback when the asset file descriptor could not be read: shows track info using only the
 * item's own title and description.
 */
final class Audio179789$18 implements Runnable {

    final Audio179789 audio;
    final AudioItem item;

    Audio179789$18(Audio179789 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.clearTrackInfoFields();
        audio.notifyTrackInfoShown();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
