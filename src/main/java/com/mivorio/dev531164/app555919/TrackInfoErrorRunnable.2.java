/*
 * Fallback used when the audio file could not be opened. It shows the track-info dialog with only
 * the item's title and description, with artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio179817 owner;

    TrackInfoErrorRunnable(Audio179817 audio179817, AudioItem itemToShow) {
        owner = audio179817;
        this.item = itemToShow;
    }

    final AudioItem item;

    @Override
    public final void run() {
        // Couldn't access the actual audio file to extract metadata - show what we can
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        // Unlike the metadata callback, this calls sayMp3FileInfo before the fields are reset.
        owner.sayMp3FileInfo();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        com.mivorio.dev531164.app555919.Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
