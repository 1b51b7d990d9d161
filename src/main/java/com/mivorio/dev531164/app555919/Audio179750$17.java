package com.mivorio.dev531164.app555919;

final class Audio179750$17 implements MetadataCallback
{

    @Override
    public final void onMetadataReady(AudioMetadata mediametadata)
    {
        // Closes dialog 3 before opening the info dialog 2, in the same order as the fallback
        // runnable.
        audio.removeDialog(3);
        audio.hideProgressFluffInTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Null metadata falls back to empty strings, so the dialog never shows values left over
        // from an earlier track.
        if(mediametadata != null)
        {
            audio.trackInfoArtist = mediametadata.artist;
            audio.trackInfoAlbum = mediametadata.album;
            audio.trackInfoYear = mediametadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.hideActivityOnDialogDismiss();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoInProgress();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio179750$17(Audio179750 audio179750, AudioItem audioitem)
    {
        super();
        audio = audio179750;
        item = audioitem;
    }

    private final Audio179750 audio;
    private final AudioItem item;
}
