package com.mivorio.dev531164.app555919;

/**
 * Fills the activity's track-info fields from media metadata, then swaps dialog 3 for dialog 2.
 */
final class TrackMetadataCallback implements MetadataCallback {
	final Audio179855 activity;
	final AudioItem item;
	
	TrackMetadataCallback(Audio179855 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onMediaMetadata(MediaMetadata mediaMetadata) {
		activity.removeDialog(3);
		activity.hideLoadingUi();
		activity.trackInfoTitle = item.title;
		if (mediaMetadata != null) {
			activity.trackInfoArtist = mediaMetadata.artist;
			activity.trackInfoAlbum = mediaMetadata.album;
			activity.trackInfoYear = mediaMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateLastFmText();
		activity.showingTrackInfo = true;
		activity.updateUi();
		activity.showDialog(2);
		AnalyticsHelper.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
