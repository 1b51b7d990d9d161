package com.mivorio.dev531164.app555919;

final class Audio179758$17 implements MetadataCallback {
	Audio179758$17(Audio179758 audioActivity, AudioItem item) {
		this.activity = audioActivity;
		this.item = item;

	}

	final Audio179758 activity;

	private final AudioItem item;

	/**
	 * Closes dialog 3 and frees the URI metadata before filling the track-info fields; when
	 * metadata is null the artist, album and year are cleared to empty strings.
	 */
	@Override
	public final void onMetadataRetrieved(final MediaMetadata mediaMetadata){
		activity.removeDialog(3);
		activity.releaseUriMetadata();

		activity.trackInfoTitle = item.title;
		if (mediaMetadata != null){
			activity.trackInfoArtist = mediaMetadata.artist;
			activity.trackInfoAlbum = mediaMetadata.album;
			activity.trackInfoYear = mediaMetadata.year;
		}
		else {
			activity.trackInfoArtist="";
			activity.trackInfoAlbum="";
			activity.trackInfoYear="";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The items are built before updateDialogs and showDialog(2), so the dialog shows the new
		// values.
		activity.buildTrackInfoItems();
				
		activity.showingTrackInfo = true;
		activity.updateDialogs();
		activity.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
		"MediaMetadata");
	}
}
