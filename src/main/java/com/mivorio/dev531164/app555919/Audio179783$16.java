/*
 * Load listener that passes fetched track metadata to access$2800 along with its Audio179783 owner
 * and item. On an error with code -3 or -1, it stores the error description in the owner's
 * lastBadHtml; any other code is ignored.
 */
package com.mivorio.dev531164.app555919;

final class Audio179783$16 implements MetadataFetchTask.LoadListener {
    final Audio179783 owner;
    final AudioItem item;

    Audio179783$16(Audio179783 this$0, AudioItem audioItem) {
        this.owner = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        Audio179783.access$2800(this.owner, this.item, result);
    }

    @Override
    public final void onError(String description, int code) {
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = description;
                break;
            default:
                break;
        }
    }
}
