package com.mivorio.dev531164.app555919;

final class Audio179844$16 implements MetadataLoader.LoadListener {
	final Audio179844 outer;
	final AudioItem item;

	Audio179844$16(Audio179844 _outer, final AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	@Override
	public void onMetadataLoaded(TrackMetadata metadata) {
		outer.onTrackMetadataLoaded(item, metadata);
	}

	@Override
	public void onLoadError(String badBody, int httpStatus) {
		switch(httpStatus) {
		case -3:
		case -1:
			// Keep the body that could not be used.
			outer.lastBadHtml = badBody;
			break;
		default:
			break;
		}
	}
}
