package com.mivorio.dev531164.app555919;

final class Audio179757$17 implements MetadataCallback
{
    final Audio179757 owner;
    final AudioItem item;

    Audio179757$17(final Audio179757 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata mediaMetadata) {
        // Dialog 3 is removed and any open info dialog closed before it is rebuilt with this
        // track's data.
        this.owner.removeDialog(3);
        this.owner.closeTrackInfoDialog();
        this.owner.trackInfoTitle = item.title;
        if (mediaMetadata != null) {
            this.owner.trackInfoArtist = mediaMetadata.artist;
            this.owner.trackInfoAlbum = mediaMetadata.album;
            this.owner.trackInfoYear = mediaMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.createTrackInfoDialog();
        // The flag is set before showDialog(2), so it is already true when the dialog comes up.
        this.owner.showingTrackInfo = true;
        this.owner.enableMediaButtons();
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
