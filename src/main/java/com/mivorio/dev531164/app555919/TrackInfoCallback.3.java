/*
 * Fills the owner's track-info fields for one item from the fetched metadata and then shows dialog
 * 2. When no metadata came back, artist, album and year fall back to empty strings.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoCallback implements MetadataCallback {
    private final Audio179817 owner;

    TrackInfoCallback(Audio179817 audio179817, AudioItem itemToShow) {
        owner = audio179817;
        this.item = itemToShow;
    }

    final AudioItem item;

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Dialog 3 and the progress dialog are cleared first, and every field is assigned before
        // updateTrackInfoDisplay runs.
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            // Populate the track metadata from the MediaMetadata container
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            // We don't have any metadata to display
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whether or not metadata arrived, and the description always comes from
        // the item rather than the metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.sayMp3FileInfo();
        owner.showDialog(2);
        com.mivorio.dev531164.app555919.Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
