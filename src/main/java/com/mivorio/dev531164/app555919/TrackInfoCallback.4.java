/*
 * Receives the metadata result, fills the owner's track-info fields from the item plus the
 * metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555919;

// Shows the track info dialog once media metadata has been retrieved
final class TrackInfoCallback implements MetadataCallback {

    final Audio179819 owner;
    final AudioItem item;

    TrackInfoCallback(Audio179819 parent, AudioItem item) {
        this.owner = parent;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metaData) {

        owner.removeDialog(3);
        Audio179819.access$4900(owner);

        owner.trackInfoTitle = item.title;

        // When the metadata is null, artist, album and year are set to empty strings, and the
        // title and description still come from the item.
        if (metaData != null) {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio179819.access$4600(owner);
        owner.showingTrackInfo = true;
        Audio179819.access$5200(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
