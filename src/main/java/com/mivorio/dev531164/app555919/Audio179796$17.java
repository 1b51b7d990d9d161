package com.mivorio.dev531164.app555919;

final class Audio179796$17 implements MetadataCallback {
	final Audio179796 this$0;
	final AudioItem val$ai;

	Audio179796$17(Audio179796 audio179796, AudioItem audioitem) {
		this$0 = audio179796;
		val$ai = audioitem;
	}

	@Override
	public final void onMetadata(AudioMetadata mediametadata) {
		// Dialog 3 is closed before dialog 2 is shown with the filled-in track info.
		this$0.removeDialog(3);
		this$0.resetTrackInfoState();
		this$0.trackInfoTitle = val$ai.title;
		if (mediametadata != null) {
			this$0.trackInfoArtist = mediametadata.artist;
			this$0.trackInfoAlbum = mediametadata.album;
			this$0.trackInfoYear = mediametadata.year;
		} else {
			// When no metadata is available, the fields are set to empty strings rather than left
			// from an earlier track, and only the item's own title and description are shown.
			this$0.trackInfoYear = this$0.trackInfoAlbum = this$0.trackInfoArtist = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.applyTrackInfoLayout();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoView();
		this$0.showDialog(2);
		// The label marks that the info came from media metadata.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
