package com.mivorio.dev531164.app555919;

final class Audio179860$17 implements MetadataCallback {
	final Audio179860 audio;
	final AudioItem item;

	Audio179860$17(Audio179860 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataRetrieved(MediaMetadata mediametadata) {
		// Closes dialog 3 first, then fills in the track info fields before dialog 2 is shown.
		audio.removeDialog(3);
		Audio179860.access$4900(audio);
		audio.trackInfoTitle = item.title;
		if (mediametadata != null) {
			audio.trackInfoArtist = mediametadata.artist;
			audio.trackInfoAlbum = mediametadata.album;
			audio.trackInfoYear = mediametadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio179860.access$4600(audio);
		audio.showingTrackInfo = true;
		Audio179860.access$5200(audio);
		// Opened only after every field and showingTrackInfo are set, so the dialog reads the
		// current values.
		audio.showDialog(2);
		AnalyticsTracker.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
