/*
 * Callback run when metadata for the captured item arrives. It closes dialog 3, fills the owner's
 * track-info fields from the item and the metadata, marks track info as showing, opens dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev531164.app555919;

final class Audio179747$17 implements MetadataCallback
{
    
    final Audio179747 this$0;
    final AudioItem val$item;
    
    Audio179747$17(Audio179747 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(AudioFileMetadata mediametadata)
    {
        this$0.removeDialog(3);
        Audio179747.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With null metadata, artist, album and year are set to empty strings, so values from an
        // earlier track never show.
        if (mediametadata != null)
        {
            this$0.trackInfoArtist = mediametadata.artist;
            this$0.trackInfoAlbum = mediametadata.album;
            this$0.trackInfoYear = mediametadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whether or not metadata arrived.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio179747.access$4600(this$0);
        this$0.showingTrackInfo = true;
        Audio179747.access$5200(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
