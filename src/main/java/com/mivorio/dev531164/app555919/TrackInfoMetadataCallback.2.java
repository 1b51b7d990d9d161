package com.mivorio.dev531164.app555919;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audio179782 owner;

    TrackInfoMetadataCallback(Audio179782 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog with artist, album and year when metadata was retrieved, and
     * blank fields when it is null.
     */
    @Override
    public final void onMetadataRetrieved(MediaMetadata metadata) {
        // The progress UI is cleared before the fields are filled and dialog 2 is shown, so both
        // dialogs are never up together.
        owner.removeDialog(3);      // "getting track info" dialog
        owner.hideMetadataProgressDialog();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path, even when metadata is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.unzoomFonts();
        owner.showingTrackInfo = true;
        owner.dismissTrackInfoProgressBar();
        owner.showDialog(2);        // track info dialog
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
