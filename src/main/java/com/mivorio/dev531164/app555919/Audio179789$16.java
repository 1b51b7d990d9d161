package com.mivorio.dev531164.app555919;

/**
 * Receives track metadata fetched for one audio item and shows it, or keeps the error text for
 * later display.
 */
final class Audio179789$16 implements MetadataFetchTask.LoadListener {

    final Audio179789 audio;
    final AudioItem item;

    Audio179789$16(Audio179789 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        switch (errCode) {
            // Only error codes -3 and -1 keep the message; all other codes are dropped without any
            // change.
            case -3:
            case -1:
                audio.lastBadTrackInfoHtml = errMsg;
                // fall through
            default:
                return;
        }
    }
}
