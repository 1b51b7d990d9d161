package com.mivorio.dev531164.app555919;

/**
 * Fills the track-info fields from MediaMetadata and shows dialog 2 after removing dialog 3.
 */
final class Audio179830$17 implements MetadataCallback {
	final Audio179830 activity;
	final AudioItem item;

	Audio179830$17(Audio179830 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(MediaMetadata metadata) {
		activity.removeDialog(3);
		// Clearing first means fields not set below do not keep values from a previous track.
		Audio179830.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio179830.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio179830.prepareTrackInfoLayout(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
