package com.mivorio.dev531164.app555919;

final class Audio179804$16 implements MetadataFetchTask.LoadListener {
	final Audio179804 activity;
	final AudioItem item;

	Audio179804$16(Audio179804 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio179804.onTrackMetadataLoaded(activity, item, metadata);
	}

	@Override
	public final void onLoadError(String html, int code) {
		// Only codes -1 and -3 keep the returned HTML; other codes are ignored.
		switch (code) {
		case -1:
		case -3:
			activity.lastBadHtml = html;
			return;
		}
	}
}
