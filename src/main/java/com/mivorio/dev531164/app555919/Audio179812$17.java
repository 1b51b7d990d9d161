/*
 * Callback that fills the Audio179812 activity's track-info fields from retrieved MediaMetadata
 * and the captured item, then shows dialog 2 and logs the event to Analytics.
 */
package com.mivorio.dev531164.app555919;

final class Audio179812$17
        implements MetadataCallback
{
    final Audio179812 audio;
    final AudioItem item;

    Audio179812$17(Audio179812 audioActivity, AudioItem audioItem)
    {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(MediaMetadata metadata)
    {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, while title and
        // description still come from the item.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoLayout();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
