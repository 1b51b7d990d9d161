package com.mivorio.dev531164.app555919;

final class Audio179860$18 implements Runnable {
	final Audio179860 audio;
	final AudioItem item;

	Audio179860$18(Audio179860 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio179860.access$4900(audio);
		Audio179860.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio179860.access$4600(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		AnalyticsTracker.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
