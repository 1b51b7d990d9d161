package com.mivorio.dev531164.app555919;

/**
 * Fallback that shows only the item's own title and description when its metadata cannot be read.
 */
final class Audio179850$18 implements Runnable
{
    final Audio179850 this$0;
    final AudioItem    item;
    
    Audio179850$18(final Audio179850 audio, final AudioItem item) {

        this$0 = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {

        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // The dialog is refreshed here, before the fields are filled. Dialog 2 is then shown with
        // the new values.
        this$0.updateTrackInfoDialog();
        
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
