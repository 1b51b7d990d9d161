package com.mivorio.dev531164.app555919;

/**
 * Metadata listener for one audio item; it shows that item's track info on the activity.
 */
final class Audio179758$16 implements MetadataFetcher.LoadListener {
	Audio179758$16(Audio179758 audioActivity, AudioItem item) {
		this.activity = audioActivity;
		this.item = item;

	}

	final Audio179758 activity;

	private final AudioItem item;

	@Override
	public final void onError(String html, int status){
		// Only statuses -3 and -1 keep the response text; any other failure is ignored.
		switch (status) {
		// Remember the response text for these failure statuses
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default: // no action
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata){
		activity.showTrackInfo(item, metadata);
	}
}
