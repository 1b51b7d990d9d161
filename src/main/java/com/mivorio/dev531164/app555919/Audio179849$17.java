package com.mivorio.dev531164.app555919;

final class Audio179849$17 implements MetadataCallback {
	final/* synthetic */Audio179849 this$0;
	final AudioItem val$item;

	Audio179849$17(Audio179849 audio179849, AudioItem audioItem) {
		super();
		this.this$0 = audio179849;
		this.val$item = audioItem;
	}

	@Override
	public final void onMetadataReady(MediaMetadata metadata) {
		// Dialog 3 is closed before dialog 2, which shows the track info, is opened.
		this$0.removeDialog(3);
		Audio179849.access$4900(this$0);
		this$0.trackInfoTitle = this.val$item.title;
		// A null metadata still opens the dialog, with artist, album and year blank, so only the
		// item's own title and description show.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast info is cleared so nothing from an earlier stream carries over into this
		// track's dialog.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		Audio179849.access$4600(this$0);
		this$0.showingTrackInfo = true;
		Audio179849.access$5200(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
