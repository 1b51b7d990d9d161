/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast left empty. It logs the error case to Analytics.
 */
package com.mivorio.dev531164.app555919;

final class Audio179812$18
        implements Runnable
{
    final Audio179812 audio;
    final AudioItem item;

    Audio179812$18(Audio179812 audioActivity, AudioItem audioItem)
    {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // Unlike Audio179812$17, this calls prepareTrackInfoDialog before the fields are filled
        // in.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoLayout();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
