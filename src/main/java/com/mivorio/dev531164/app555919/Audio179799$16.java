package com.mivorio.dev531164.app555919;

// Listener that caches lastBadHtml
final class Audio179799$16 implements TrackMetadataLoader.LoadListener {
	final Audio179799 owner;
	final AudioItem item;

	Audio179799$16(final Audio179799 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata paramTrackMetadata) {
		Audio179799.access$2800(owner, item, paramTrackMetadata);
	}

	@Override
	public final void onLoadError(String paramString, int paramInt) {
		// Only error codes -1 and -3 keep the message as lastBadHtml; all other codes are dropped.
		switch (paramInt) {
		default:
			break;

		case -1:
		case -3:
			owner.lastBadHtml = paramString;
		}
	}
}
