package com.mivorio.dev531164.app555919;

/**
 * Callback that fills the track info fields for one item from its media metadata and opens dialog
 * 2.
 */
final class Audio179850$17 implements MetadataCallback
{
    final Audio179850 this$0;
    final AudioItem    item;
    
    Audio179850$17(final Audio179850 audio, final AudioItem item) {

        this$0 = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataResult(MediaMetadata metadata) {

        // Dialog 3 is closed before the info dialog is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        
        this$0.trackTitle = item.title;
        // When metadata is null, artist, album and year are set to empty strings so no values from
        // an earlier track remain.
        if (metadata != null) {
            this$0.trackArtist = metadata.artist;
            this$0.trackAlbum = metadata.album;
            this$0.trackYear = metadata.year;
        }
        else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        
        // Views are updated before showingTrackInfo is set and the dialog is refreshed and shown.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoDialog();
        this$0.showDialog(2);
        
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
