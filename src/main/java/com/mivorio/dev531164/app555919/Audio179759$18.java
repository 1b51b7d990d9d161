package com.mivorio.dev531164.app555919;

final class Audio179759$18
        implements Runnable
{


    Audio179759$18(Audio179759 audio179759, AudioItem audioitem)
    {
        this$0 = audio179759;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback when the file descriptor fails: the dialog shows only the item's own title and
        // description.
        this$0.removeDialog(3);
        Audio179759.access$4900(this$0);
        Audio179759.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio179759.access$4600(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio179759 this$0;
    final AudioItem item;
}
