/*
 * Passes the outcome of a metadata fetch for one audio item back to its owner. Metadata goes to
 * showTrackMetadata, and error codes -1 and -3 store the failing url in lastBad7Html; every other
 * code is ignored.
 */
package com.mivorio.dev531164.app555919;

final class AudioItemLoadListener implements com.mivorio.dev531164.app555919.MetadataFetchTask.LoadListener {
    private final Audio179817 owner;

    AudioItemLoadListener(Audio179817 audio179817, AudioItem itemToLoad) {
        owner = audio179817;
        this.item = itemToLoad;
    }

    private final AudioItem item;

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode) {
        switch(responseCode) {
        case -1:
        case -3:
            owner.lastBad7Html = url;
            break;
        default:
            // Do Nothing
            break;
        }
    }
}
