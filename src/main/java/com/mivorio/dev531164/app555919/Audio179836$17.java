package com.mivorio.dev531164.app555919;

/**
 * Metadata callback that fills the track info fields and shows dialog 2, after dismissing dialog
 * 3.
 */
final class Audio179836$17 implements MetadataCallback {
    final AudioItem val$item;

    final Audio179836 this$0;
    Audio179836$17(Audio179836 audio179836, AudioItem audioItem) {
        this.this$0 = audio179836;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata) {
        this.this$0.removeDialog(3);
        Audio179836.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null metadata result still opens the dialog, but with empty artist, album and year.
        if (mediaMetadata != null) {
            this.this$0.trackInfoArtist = mediaMetadata.artist;
            this.this$0.trackInfoAlbum = mediaMetadata.album;
            this.this$0.trackInfoYear = mediaMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio179836.access$4600(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio179836.access$5200(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
