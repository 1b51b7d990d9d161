/*
 * Passes a TrackMetadata result for one item to Audio179785.showTrackInfo. On error, it stores the
 * description in lastBadTrackInfoHtml only for codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev531164.app555919;

final class ItemCallback implements MetadataFetchTask.LoadListener {

    final Audio179785 audio;
    final AudioItem item;

    ItemCallback(final Audio179785 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
	@Override
	public final void onResult(final TrackMetadata info) {
		Audio179785.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(final String description, final int details) {
		// only these error codes keep the description
		switch (details)  {
		case -3:
		case -1:
			audio.lastBadTrackInfoHtml = description;
		default:
	    	break;
		}
	}
}
