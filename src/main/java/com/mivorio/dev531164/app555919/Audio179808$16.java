package com.mivorio.dev531164.app555919;

final class Audio179808$16 implements MetadataFetchTask.LoadListener {
	final Audio179808 audio;
	final /*synthetic*/ AudioItem item;

	Audio179808$16(Audio179808 A, AudioItem AI) {
		this.audio = A;
		this.item = AI;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata track) {
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onMetadataError(String result, int status) {
		switch (status) {
		// Only status codes -3 and -1 keep the returned text in lastBadHtml. Other error codes are
		// ignored.
		case -3:
		case -1:
			audio.lastBadHtml = result;
			break;
		}
	}
}
