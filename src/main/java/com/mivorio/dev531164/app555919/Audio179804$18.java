package com.mivorio.dev531164.app555919;

final class Audio179804$18 implements Runnable {
	final Audio179804 activity;
	final AudioItem item;

	Audio179804$18(Audio179804 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio179804.clearTrackInfo(activity);
		Audio179804.finishTrackInfoLoading(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio179804.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
