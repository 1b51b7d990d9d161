package com.mivorio.dev531164.app555919;

/**
 * Sends fetched metadata to the activity, and keeps the raw result for the two error codes below.
 */
final class Audio179745$16 implements MetadataFetchTask.LoadListener {
    final Audio179745 activity;
    final AudioItem item;

    Audio179745$16(Audio179745 audio179745, AudioItem audioItem) {
        this.activity = audio179745;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio179745.access$2800(this.activity, this.item, metadata);
    }

    @Override
    public final void onLoadError(String result, int errorCode) {
        switch (errorCode) {
            // Only error codes -3 and -1 keep the result as lastBadHtml; other errors are ignored.
            case -3:
            case -1:
                this.activity.lastBadHtml = result;
                break;
            default:
                break;
        }
    }
}
