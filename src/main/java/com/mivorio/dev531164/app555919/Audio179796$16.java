package com.mivorio.dev531164.app555919;

final class Audio179796$16 implements MetadataLoader.LoadListener {
	final Audio179796 this$0;
	final AudioItem val$ai;

	Audio179796$16(Audio179796 audio179796, AudioItem audioitem) {
		this$0 = audio179796;
		val$ai = audioitem;
	}

	@Override
	public final void onLoadError(String message, int httpStatus) {
		// Only status codes -3 and -1 keep the message as lastBadHtml. All other errors are
		// ignored here.
		switch (httpStatus) {
		default:
			break;

		case -3:
		case -1:
			this$0.lastBadHtml = message;
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata tm) {
		// Shows the track info for the captured item using the loaded metadata.
		this$0.showTrackInfo(val$ai, tm);
	}
}
