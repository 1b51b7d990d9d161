package com.mivorio.dev531164.app555919;

final class Audio179799$17 implements MetadataCallback {
	final Audio179799 owner;
	final AudioItem item;

	Audio179799$17(final Audio179799 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata paramMediaMetadata) {
		// Dialog 3 is removed before dialog 2 shows the track info.
		owner.removeDialog(3);
		Audio179799.access$4900(owner);

		owner.trackInfoTitle = item.title;
		// When the metadata is null, the fields are cleared to empty strings so values from a
		// previous track do not show.
		if(paramMediaMetadata != null){
			owner.trackInfoArtist = paramMediaMetadata.artist;
			owner.trackInfoAlbum = paramMediaMetadata.album;
			owner.trackInfoYear = paramMediaMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio179799.access$4600(owner);

		owner.showingTrackInfo = true;
		Audio179799.access$5200(owner);
		owner.showDialog(2);

		// The label tells this path apart from the error fallback in Audio179799$18.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
