/*
 * Load listener bound to one track: on success it passes that track and its metadata to
 * showTrackInfo; on error codes -3 or -1 it keeps the message in lastBadHtml and ignores other
 * codes.
 */
package com.mivorio.dev531164.app555919;

final class Audio179753$16 implements TrackMetadataLoader.LoadListener {
	final Audio179753 audio;
	final AudioItem track;

	Audio179753$16(Audio179753 audio1, AudioItem item) {
		audio = audio1;
		track = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata trackMetadata) {
		audio.showTrackInfo(track, trackMetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		case -3:
		case -1:
			audio.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
