package com.mivorio.dev531164.app555919;

/**
 * Forwards tag results to the owner; only error codes -3 and -1 keep the response text, other
 * errors are ignored.
 */
final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
    final Audio179810 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio179810 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Tags loaded, call standardized handler
     */
    @Override
    public final void onLoaded(TrackMetadata tags) {
        owner.showTrackInfo(item, tags);
    }

    /**
     * Error loading tags.
     */
    @Override
    public final void onError(String response, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                // Kept on the owner so the response text is still there after this listener
                // returns.
                owner.lastBadHtml = response;
                break;
            default:
                break;
        }
    }
}
