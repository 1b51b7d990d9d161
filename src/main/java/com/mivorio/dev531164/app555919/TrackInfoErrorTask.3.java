package com.mivorio.dev531164.app555919;

/**
 * Fallback when metadata cannot be read: shows the track-info dialog with only title and
 * description.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio179855 activity;
	final AudioItem item;
	
	TrackInfoErrorTask(Audio179855 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideLoadingUi();
		// The UI refreshes before the fields change here, unlike the metadata path.
		activity.updateUi();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateLastFmText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		AnalyticsHelper.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
