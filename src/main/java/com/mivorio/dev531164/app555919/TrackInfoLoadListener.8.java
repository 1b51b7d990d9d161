package com.mivorio.dev531164.app555919;

final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
	final Audio179855 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio179855 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onLoadError(String html, int state) {
		// Only states -3 and -1 record the HTML on the activity; any other state is ignored.
		switch (state) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
