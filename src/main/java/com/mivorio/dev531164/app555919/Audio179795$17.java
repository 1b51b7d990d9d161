package com.mivorio.dev531164.app555919;

final class Audio179795$17 implements MetadataCallback {
	final Audio179795 outer;
	final AudioItem item;
	
	Audio179795$17(Audio179795 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	/**
	 * Fills in the track-info fields and shows dialog 2. Missing metadata leaves artist, album and
	 * year empty.
	 */
	@Override
	public final void onTrackInfoReady(MediaMetadata mediadata) {
		// Dialog 3 is dismissed first, before the info dialog appears.
		outer.removeDialog(3);
		Audio179795.access$4900(outer);
		outer.trackInfoTitle = item.title;
		if (mediadata != null) {
			outer.trackInfoArtist = mediadata.artist;
			outer.trackInfoAlbum = mediadata.album;
			outer.trackInfoYear = mediadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio179795.access$4600(outer);
		outer.showingTrackInfo = true;
		Audio179795.access$5200(outer);
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
