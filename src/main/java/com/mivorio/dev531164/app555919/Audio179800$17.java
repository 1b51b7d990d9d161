package com.mivorio.dev531164.app555919;

final class Audio179800$17 implements MetadataCallback {
	final Audio179800 this$0;
	final AudioItem val$item;
	
	Audio179800$17(Audio179800 audio179800, AudioItem audioItem) {
		this$0 = audio179800;
		val$item = audioItem;
	}
	
	@Override
	public final void onMetadataRetrieved(MediaMetadata data) {
		this$0.removeDialog(3);
		Audio179800.resetTrackInfoViews(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (data != null) {
			this$0.trackInfoArtist = data.artist;
			this$0.trackInfoAlbum = data.album;
			this$0.trackInfoYear = data.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast info is always cleared, since this path reads only file metadata.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio179800.prepareTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		Audio179800.refreshTrackInfoDialog(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}

}
