package com.mivorio.dev531164.app555919;

final class Audio179796$18 implements Runnable {
	final Audio179796 this$0;
	final AudioItem val$ai;

	Audio179796$18(Audio179796 audio179796, AudioItem audioitem) {
		this$0 = audio179796;
		val$ai = audioitem;
	}

	@Override
	public final void run() {
		// A fallback used when the asset file descriptor fails. Only the item's own title and
		// description are shown.
		this$0.removeDialog(3);
		this$0.resetTrackInfoState();
		this$0.refreshTrackInfoView();
		this$0.trackInfoTitle = val$ai.title;
		this$0.trackInfoYear = this$0.trackInfoAlbum = this$0.trackInfoArtist = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.applyTrackInfoLayout();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The label separates this error path from the metadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
