package com.mivorio.dev531164.app555919;

final class Audio179849$16 implements TrackInfoLoader.LoadListener {
	final/* synthetic */Audio179849 this$0;
	final AudioItem val$item;

	Audio179849$16(Audio179849 audio179849, AudioItem audioItem) {
		super();
		this.this$0 = audio179849;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// The loaded metadata is handed back to the outer activity along with the item it was
		// requested for.
		Audio179849.access$2800(this$0, val$item, trackMetadata);
	}

	@Override
	public final void onTrackError(String errorMessage, int errorNum) {
		// Only error codes -3 and -1 store the message as HTML for later display; every other code
		// is ignored.
		switch (errorNum) {
		case -3:
		case -1:
			this$0.lastBadTrackInfoHtml = errorMessage;
			break;
		default:
			break;
		}
	}
}
