/*
 * Fallback Runnable for when the item's file descriptor could not be read. It shows the same
 * track-info dialog with only title and description from the item and every metadata field empty.
 */
package com.mivorio.dev531164.app555919;

final class Audio179747$18
    implements Runnable
{

    final Audio179747 this$0;
    final AudioItem val$item;

    Audio179747$18(Audio179747 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio179747.access$4900(this$0);
        Audio179747.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio179747.access$4600(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The analytics label differs from the metadata path so the two outcomes can be told
        // apart.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
