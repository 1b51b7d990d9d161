package com.mivorio.dev531164.app555919;

final class Audio179808$17 implements MetadataCallback {
	final Audio179808 audio;
	final /*synthetic*/ AudioItem item;

	Audio179808$17(Audio179808 A, AudioItem AI) {
		this.audio = A;
		this.item = AI;
	}

	@Override
	public final void onTrackInfoReady(MediaMetadata metadata) {
		// Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
        audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            // Null metadata still shows the dialog, with only the title and description filled in.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        // Refreshes only after every field is set, so the display does not show old values.
        audio.refreshTrackInfo();
        audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
