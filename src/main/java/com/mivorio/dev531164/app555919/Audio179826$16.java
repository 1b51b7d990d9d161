/*
 * Passes fetched metadata for the captured item to Audio179826.showTrackInfo, and stores the HTML
 * that arrives with status -3 or -1 in the activity's lastBad7Html.
 */
package com.mivorio.dev531164.app555919;

final class Audio179826$16 implements MetadataFetchTask.LoadListener {
	final Audio179826 activity;
	final AudioItem val$item;
	
	Audio179826$16(final Audio179826 audio, final AudioItem audioItem) {
		activity = audio;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		final Audio179826 audio = activity;
		final AudioItem item = val$item;
		Audio179826.showTrackInfo(audio, item, trackMetadata);
	}
	
	@Override
	public final void onStatus(String html, int status) {
		switch (status) {
			case -3:
			case -1:
				activity.lastBad7Html = html;
				break;
			default:
				break;
		}
	}
}
