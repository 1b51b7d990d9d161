package com.mivorio.dev531164.app555919;

/**
 * Fallback used when the file descriptor cannot be read. It shows the item's own title and
 * description with the other fields empty.
 */
final class Audio179803$18 implements Runnable {
    final Audio179803 this$0;
    final AudioItem val$a;

    Audio179803$18(Audio179803 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio179803.clearTrackInfo(this.this$0);
        // Unlike the metadata path, the dialog is prepared before the fields are filled here.
        Audio179803.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$a.description;
        Audio179803.updateTrackInfoView(this.this$0);
        this.this$0.trackInfoAvailable = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
