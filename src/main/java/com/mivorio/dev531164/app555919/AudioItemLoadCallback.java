/*
 * Passes metadata-fetch results for one audio item to its owner: loaded metadata goes to
 * showTrackInfo, and for statuses -3 and -1 the response text is stored in lastBadTrackInfoHtml.
 */
package com.mivorio.dev531164.app555919;

final class AudioItemLoadCallback implements MetadataFetchTask.LoadListener {
	final AudioItem item;
	final Audio179864 owner;
	
	AudioItemLoadCallback(Audio179864 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String html, int status) {
		// keep the response text for these status codes
		switch (status) {
		case -3:
		case -1:
			owner.lastBadTrackInfoHtml = html;
			break;
		default:
			break;
		}
	}

}
