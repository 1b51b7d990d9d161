package com.mivorio.dev531164.app555919;

/**
 * Metadata loader callback for a single track; the loaded metadata is handed to the activity
 * together with that item.
 */
final class Audio179836$16 implements TrackMetadataLoader.LoadListener {
    final AudioItem val$item;

    final Audio179836 this$0;
    Audio179836$16(Audio179836 audio179836, AudioItem audioItem) {
        this.this$0 = audio179836;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Audio179836.access$2800(this.this$0, this.val$item, trackMetadata);
    }

    @Override
    public final void onStatus(String string, int n) {
        switch (n) {
            default: {
                return;
            }
            // Only status codes -3 and -1 store the string as lastBadHtml; every other code is
            // ignored.
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = string;
            }
        }
    }
}
