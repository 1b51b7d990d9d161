package com.mivorio.dev531164.app555919;

/**
 * Fallback used when the track's file descriptor cannot be read: shows the track info dialog with
 * only the title and description.
 */
final class Audio179836$18
implements Runnable {
    final AudioItem val$item;

    final Audio179836 this$0;
    Audio179836$18(Audio179836 audio179836, AudioItem audioItem) {
        this.this$0 = audio179836;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio179836.access$4900(this.this$0);
        Audio179836.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio179836.access$4600(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The event label marks that this info came from the error path and not from parsed
        // metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
