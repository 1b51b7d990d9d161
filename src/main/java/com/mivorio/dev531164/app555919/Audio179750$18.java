package com.mivorio.dev531164.app555919;

final class Audio179750$18 implements Runnable
{

    @Override
    public final void run()
    {
        // Fallback when metadata cannot be read, as the analytics label shows: only the title and
        // description are shown, and the other fields are cleared.
        audio.removeDialog(3);
        audio.hideProgressFluffInTrackInfoDialog();
        audio.clearTrackInfoInProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.hideActivityOnDialogDismiss();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio179750$18(Audio179750 audio179750, AudioItem audioitem)
    {
        super();
        audio = audio179750;
        item = audioitem;
    }

    private final Audio179750 audio;
    private final AudioItem item;
}
