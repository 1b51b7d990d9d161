package com.mivorio.dev531164.app555919;

/**
 * Fills the track info fields from platform media metadata for the chosen item. Title and
 * description always come from the item itself.
 */
final class Audio179803$17 implements MetadataCallback {
    final Audio179803 this$0;
    final AudioItem val$a;

    Audio179803$17(Audio179803 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override // com.mivorio.dev531164.app555919.MetadataCallback
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is dismissed before the track info dialog (2) is shown, so the two are never up
        // together.
        this.this$0.removeDialog(3);
        Audio179803.clearTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        if (metadata != null) {
            this.this$0.trackArtist = metadata.artist;
            this.this$0.trackAlbum = metadata.album;
            this.this$0.trackGenre = metadata.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$a.description;
        Audio179803.updateTrackInfoView(this.this$0);
        // The available flag is set only after the view is filled, so the dialog never shows
        // partly filled fields.
        this.this$0.trackInfoAvailable = true;
        Audio179803.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
