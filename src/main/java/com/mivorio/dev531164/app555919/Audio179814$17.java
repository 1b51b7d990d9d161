package com.mivorio.dev531164.app555919;

final class TrackInfoMetadataCallback
implements MetadataCallback {

    TrackInfoMetadataCallback(  final Audio179814 owner, final AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.setAudioFocusAndAudioStream();

        owner.trackInfoTitle   = item.c;
        if (metadata != null) {
            owner.trackInfoArtist  = metadata.c;
            owner.trackInfoAlbum   = metadata.d;
            owner.trackInfoYear    = metadata.e;
        } else {
            owner.trackInfoArtist  = "";
            owner.trackInfoAlbum   = "";
            owner.trackInfoYear    = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.d;
        owner.setTrackInfoLogo();

        owner.showingTrackInfo = true;
        // togglePlayPause runs after the fields are filled and before the dialog is shown.
        owner.togglePlayPause();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio179814 owner;
    final AudioItem item;
}
