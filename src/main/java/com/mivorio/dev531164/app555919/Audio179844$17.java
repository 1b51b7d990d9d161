package com.mivorio.dev531164.app555919;

final class Audio179844$17 implements MetadataCallback {
	final Audio179844 outer;
	final AudioItem item;

	Audio179844$17(Audio179844 _outer, final AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	@Override
	public void onMetadataRetrieved(MediaMetadata metaData) {
		// Dismiss the progress dialog and show the track metadata.
		outer.removeDialog(3);
		// The progress dialog (id 3) must be removed before dialog 2 is shown.
		outer.dismissTrackInfoProgress();
		outer.trackInfoTitle = item.title;
		if(metaData != null) {
			outer.trackInfoArtist = metaData.artist;
			outer.trackInfoAlbum = metaData.album;
			outer.trackInfoYear = metaData.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		// The dialog is reset only after the fields are set. Audio179844$18 resets it first.
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
