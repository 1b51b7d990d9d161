/*
 * Listener that hands metadata fetched for one AudioItem to Audio179802.access$2800 along with its
 * owner.
 */
package com.mivorio.dev531164.app555919;

final class Audio179802$16 implements MetadataFetchTask.LoadListener {
    final Audio179802 owner;
    final AudioItem item;

    Audio179802$16(Audio179802 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata pTrackInfo) {
        Audio179802.access$2800(owner, item, pTrackInfo);
    }

    @Override
    public final void onFailure(String pHtml, int pTagCount) {
        // Only failure codes -3 and -1 record the HTML on the owner; any other code leaves the
        // owner unchanged.
        switch (pTagCount) {
            case -3:
                // fall through

            case -1:
                owner.lastBadTrackInfoHtml = pHtml;
        }
    }
}
