/*
 * Receives MetadataFetchTask results, hands loaded metadata to the owner along with the item, and
 * keeps the returned HTML for specific status codes.
 */
package com.mivorio.dev531164.app555919;

// Handler to receive messages from MetadataFetchTask
final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {

    final Audio179819 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio179819 parent, AudioItem item) {
        this.owner = parent;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metaData) {

        Audio179819.access$2800(owner, item, metaData);
    }

    @Override
    public final void onLoadStatus(String html, int statusCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; all other codes leave it unchanged.
        switch (statusCode) {
            case -3:          // No break is intentional
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
