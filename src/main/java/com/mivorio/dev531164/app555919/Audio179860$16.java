package com.mivorio.dev531164.app555919;

final class Audio179860$16 implements TrackMetadataLoader.LoadListener {
	final Audio179860 audio;
	final AudioItem item;

	Audio179860$16(Audio179860 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata) {
		// Passes the loaded metadata and the item it was requested for back to the outer activity.
		Audio179860.access$2800(audio, item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		// Only codes -3 and -1 keep the returned string in lastBadHtml; other errors are ignored.
		case -3:
		case -1:
			audio.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
