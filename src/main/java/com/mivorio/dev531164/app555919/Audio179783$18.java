/*
 * Fallback that dismisses dialog 3 and opens track-info dialog 2 using only the item's title and
 * description, with artist, album, year and Shoutcast left empty. It logs an analytics event
 * naming the AssetFileDescriptor error path. Unlike the metadata callback, it calls access$5200
 * before the fields are filled.
 */
package com.mivorio.dev531164.app555919;

final class Audio179783$18 implements Runnable {
    final Audio179783 owner;
    final AudioItem item;

    Audio179783$18(Audio179783 this$0, AudioItem audioItem) {
        this.owner = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio179783.access$4900(this.owner);
        Audio179783.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio179783.access$4600(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
