package com.mivorio.dev531164.app555919;

final class Audio179800$18 implements Runnable {
	final Audio179800 this$0;
	final AudioItem val$item;
	
	Audio179800$18(Audio179800 audio179800, AudioItem audioItem) {
		this$0 = audio179800;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback used when the file could not be opened: it shows the title and description with
		// blank metadata fields.
		this$0.removeDialog(3);
		Audio179800.resetTrackInfoViews(this$0);
		// The dialog is refreshed here before the fields are set, unlike the metadata path; the
		// fields are applied later by prepareTrackInfo.
		Audio179800.refreshTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio179800.prepareTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}

}
