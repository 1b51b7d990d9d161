/*
 * Fallback Runnable that shows the track-info dialog for one AudioItem using only its title and
 * description, and logs an analytics event for the AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555919;

final class Audio179802$18 implements Runnable {
    final Audio179802 owner;
    final AudioItem item;

    Audio179802$18(Audio179802 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio179802.access$4900(owner);
        Audio179802.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // These are cleared so no values from a track shown earlier appear in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio179802.access$4600(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
