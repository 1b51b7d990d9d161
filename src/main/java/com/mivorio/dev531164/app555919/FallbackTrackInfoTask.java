/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking the metadata fields, then
 * shows dialog 2 and logs a fallback analytics event.
 */
package com.mivorio.dev531164.app555919;

// Display fallback track info
final class FallbackTrackInfoTask implements Runnable {

    final Audio179819 owner;
    final AudioItem item;

    FallbackTrackInfoTask(Audio179819 parent, AudioItem item) {
        this.owner = parent;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Audio179819.access$4900(owner);
        Audio179819.access$5200(owner);

        owner.trackInfoTitle = item.title;
        // The fields are set to empty strings rather than null, so later code that reads them gets
        // text.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio179819.access$4600(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
