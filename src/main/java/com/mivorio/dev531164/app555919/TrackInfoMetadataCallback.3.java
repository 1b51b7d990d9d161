package com.mivorio.dev531164.app555919;

/* package-private */ final class TrackInfoMetadataCallback
implements MetadataCallback {
	final Audio179838 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio179838 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		owner.removeDialog(3);

		owner.closeRadio();

		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// Without metadata the fields are set to empty strings rather than left holding values
			// from an earlier track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Formatting comes after every field is assigned, because it reads them.
		owner.formatTrackMetadata();

		owner.showingTrackInfo = true;

		// dismiss the current dialog, in order to show the new, updated one
		owner.dismissTrackInfoDialog();
		owner.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
