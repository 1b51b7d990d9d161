package com.mivorio.dev531164.app555919;

/**
 * Fills the owner's track info fields from the metadata and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements MetadataCallback {
    final Audio179810 owner;
    final AudioItem item;

    TrackInfoCallback(Audio179810 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Metadata loaded.
     */
    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        owner.removeDialog(3);
        Audio179810.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio179810.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio179810.showTrackInfoDialog(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
