package com.mivorio.dev531164.app555919;

final class Audio179758$18 implements Runnable {
	Audio179758$18(Audio179758 audioActivity, AudioItem item) {
		this.activity = audioActivity;
		this.item = item;

	}

	final Audio179758 activity;

	private final AudioItem item;

	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.releaseUriMetadata();
		// Here updateDialogs runs before the fields are set, unlike the metadata path, which calls
		// it after building.
		activity.updateDialogs();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.buildTrackInfoItems();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
		"Error (AssetFileDescriptor)");
	}
}
