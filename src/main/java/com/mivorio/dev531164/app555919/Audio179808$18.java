package com.mivorio.dev531164.app555919;

final class Audio179808$18 implements Runnable {
	final Audio179808 audio;
	final /*synthetic*/ AudioItem item;

	Audio179808$18(Audio179808 A, AudioItem AI) {
		this.audio = A;
		this.item = AI;
	}

	@Override
	public final void run() {
		// Here the refresh runs before the fields are filled, unlike the metadata callback path.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.refreshTrackInfo();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
