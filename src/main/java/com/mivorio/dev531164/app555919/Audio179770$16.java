package com.mivorio.dev531164.app555919;

/**
 * Load callback that shows metadata for one track when it arrives.
 */
final class Audio179770$16
		implements TrackInfoLoader.LoadListener {
	final Audio179770 owner;
	final AudioItem item;

	Audio179770$16(Audio179770 this$0, AudioItem item) {
		owner = this$0;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		Audio179770.showTrackInfo(owner, item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errorType) {
		// Errors -1 and -3 record the URL on the owner; any other error type is ignored.
		switch (errorType) {
			case -1:
			case -3:
				owner.lastBadTrackInfoHtml = url;
				break;

			default:
				break;
		}
	}
}
