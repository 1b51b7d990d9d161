/*
 * Metadata callback for one track: closes dialog 3 and the progress dialog, fills the activity's
 * track fields from the track and the metadata (artist, album and year are blank when the metadata
 * is null), loads the image, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555919;

final class Audio179753$17 implements MetadataCallback {
	final Audio179753 audio;
	final AudioItem track;

	Audio179753$17(Audio179753 audio1, AudioItem item) {
		audio = audio1;
		track = item;
	}

	@Override
	public final void onMetadataReady(MediaMetadata mediaMetadata) {

		audio.removeDialog(3);

		audio.dismissProgressDialog();

		audio.trackTitle = track.title;
		if (mediaMetadata != null) {
			audio.trackArtist = mediaMetadata.artist;
			audio.trackAlbum = mediaMetadata.album;
			audio.trackYear = mediaMetadata.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		audio.trackShoutcast = "";
		audio.trackDescription = track.description;
		audio.loadTrackImage();
		audio.showingTrackInfo = true;

		audio.updateTrackInfo();

		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
