package com.mivorio.dev531164.app555919;

/**
 * Fallback that shows track info with only the title and description when the file descriptor
 * could not be read.
 */
final class Audio179830$18 implements Runnable {
	final Audio179830 activity;
	final AudioItem item;

	Audio179830$18(Audio179830 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio179830.clearTrackInfoState(activity);
		// The layout is prepared before the fields are set, the reverse of the MediaMetadata path.
		Audio179830.prepareTrackInfoLayout(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio179830.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
