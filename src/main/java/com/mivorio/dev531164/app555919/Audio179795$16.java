package com.mivorio.dev531164.app555919;

final class Audio179795$16 implements MetadataFetchTask.LoadListener {
	final Audio179795 outer;
	final AudioItem item;
	
	Audio179795$16(Audio179795 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onItemLoaded(TrackMetadata trackmetadata) {
		Audio179795.access$2800(outer, item, trackmetadata);
	}

	/**
	 * Only the error codes -3 and -1 keep the returned text; all other codes are ignored.
	 */
	@Override
	public final void onLoadError(String s, int i) {
		switch (i) {
		case -3:
		case -1:
			outer.lastBadHtml = s;
			return;

		default:
			return;
		}
	}
}
