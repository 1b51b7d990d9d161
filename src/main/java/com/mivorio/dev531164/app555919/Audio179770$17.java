package com.mivorio.dev531164.app555919;

final class Audio179770$17
		implements MetadataCallback {
		final Audio179770 owner;
		final AudioItem item;

		Audio179770$17(Audio179770 this$0, AudioItem item) {
			owner = this$0;
			this.item = item;
		}

		/**
		 * Fills the track-info fields from the media metadata and opens dialog 2; when metadata is
		 * null, artist, album and year become empty strings rather than null.
		 */
		@Override
		public final void onMetadata(MediaMetadata metadata) {
			// Dialog 3 is removed first so it is gone before dialog 2 is shown.
			owner.removeDialog(3);
			Audio179770.unregisterAudioControlEventListener(owner);
			owner.trackInfoTitle = item.title;
			if (metadata != null) {
				owner.trackInfoArtist = metadata.artist;
				owner.trackInfoAlbum = metadata.album;
				owner.trackInfoYear = metadata.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio179770.respectiveVolumesOnHeadphonePlugUnplug(owner);
			owner.showingTrackInfo = true;
			Audio179770.setAudioRoute(owner);
			owner.showDialog(2);
			Analytics.trackEvent("Audio",  "Show Track Info",  "MediaMetadata");
		}
}
