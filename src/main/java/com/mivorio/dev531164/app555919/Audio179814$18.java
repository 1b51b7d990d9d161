package com.mivorio.dev531164.app555919;

final class TrackInfoFallbackRunnable
implements Runnable {

    TrackInfoFallbackRunnable(  final Audio179814 owner, final AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setAudioFocusAndAudioStream();
        owner.togglePlayPause();

        owner.trackInfoTitle   = item.c;
        owner.trackInfoArtist  = "";
        owner.trackInfoAlbum   = "";
        owner.trackInfoYear    = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.d;
        owner.setTrackInfoLogo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
    final Audio179814 owner;
}
