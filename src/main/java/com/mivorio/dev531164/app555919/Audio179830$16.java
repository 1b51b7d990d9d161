package com.mivorio.dev531164.app555919;

/**
 * Listener that shows fetched track info. On error codes -3 and -1 it keeps the error content on
 * the activity; other codes are ignored.
 */
final class Audio179830$16 implements MetadataFetchTask.LoadListener {
	final Audio179830 activity;
	final AudioItem item;

	Audio179830$16(Audio179830 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		Audio179830.showTrackInfo(activity, item, trackMetadata);
	}

	@Override
	public final void onError(String errorContent, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			// Stored for later display; nothing is shown to the user here.
			activity.lastBadTrackInfoHtml = errorContent;
			break;
		default:
			break;
		}
	}
}
