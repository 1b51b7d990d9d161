/*
 * Fallback used when metadata cannot be read: it does the same steps as the metadata callback, but
 * with artist, album and year left blank, and the analytics event names the error source.
 */
package com.mivorio.dev531164.app555919;

final class Audio179753$18 implements Runnable {
	final Audio179753 audio;
	final AudioItem track;

	Audio179753$18(Audio179753 audio1, AudioItem item) {
		audio = audio1;
		track = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.dismissProgressDialog();

		audio.trackTitle = track.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";

		audio.trackShoutcast = "";
		audio.trackDescription = track.description;
		audio.loadTrackImage();
		audio.showingTrackInfo = true;

		audio.updateTrackInfo();

		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
