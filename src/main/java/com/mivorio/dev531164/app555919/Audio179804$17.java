package com.mivorio.dev531164.app555919;

final class Audio179804$17 implements MetadataCallback {
	final Audio179804 activity;
	final AudioItem item;

	Audio179804$17(Audio179804 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(TrackTags meta) {
		// The loading dialog is closed before dialog 2 is shown with the new track info.
		activity.removeDialog(3);
		Audio179804.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with title and description from the item and blank
		// tag fields.
		if (meta != null) {
			activity.trackInfoArtist = meta.artist;
			activity.trackInfoAlbum = meta.album;
			activity.trackInfoYear = meta.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio179804.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio179804.finishTrackInfoLoading(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
