/*
 * Callback that, once metadata for one AudioItem is ready, closes dialog 3, fills the owner's
 * track-info fields from the item and the metadata, and then opens dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev531164.app555919;

final class Audio179802$17 implements MetadataCallback {
    final Audio179802 owner;
    final AudioItem item;

    Audio179802$17(Audio179802 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataReady(MediaMetadata pMetadata) {
        owner.removeDialog(3);
        Audio179802.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from a track shown earlier do not
        // remain.
        if (pMetadata != null){
            owner.trackInfoArtist = pMetadata.artist;
            owner.trackInfoAlbum = pMetadata.album;
            owner.trackInfoYear = pMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio179802.access$4600(owner);
        owner.showingTrackInfo = true;
        Audio179802.access$5200(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
