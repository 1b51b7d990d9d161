package com.mivorio.dev531164.app555919;

/**
 * Listener for a metadata fetch on one track; on success it shows the track info dialog.
 */
final class Audio179800$16 implements MetadataFetchTask.LoadListener {
	final Audio179800 this$0;
	final AudioItem val$item;
	
	Audio179800$16(Audio179800 audio179800, AudioItem audioItem) {
		this$0 = audio179800;
		val$item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		Audio179800.showTrackInfo(this$0, val$item, result);
	}

	@Override
	public final void onError(String guidanceText, int errorCategory) {
		// For categories 0 and -2 nothing is done; for -1 and -3 the guidance text is kept in
		// lastBadHtml.
		switch (errorCategory) {
			case 0:
			case -2:
				break;
			case -1:
			case -3:
				this$0.lastBadHtml = guidanceText;
				break;
		}
	}

}
