package com.mivorio.dev531164.app555919;

final class Audio179759$17
        implements MetadataRetrievalListener
{


    Audio179759$17(Audio179759 audio179759, AudioItem audioitem)
    {
        this$0 = audio179759;
        item = audioitem;
    }

    @Override
    public final void onMetadataRetrieved(AudioFileMetadata mediametadata)
    {
        // The progress dialog is removed before the track info dialog is shown.
        this$0.removeDialog(3);
        Audio179759.access$4900(this$0);
        this$0.trackInfoTitle = item.title;
        // Without metadata the fields are blanked so nothing from a previous track remains.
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
        // Local file metadata has no stream info, so this field is always cleared.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio179759.access$4600(this$0);
        this$0.showingTrackInfo = true;
        Audio179759.access$5200(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio179759 this$0;
    final AudioItem item;
}
