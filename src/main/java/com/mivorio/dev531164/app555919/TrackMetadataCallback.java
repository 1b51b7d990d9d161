package com.mivorio.dev531164.app555919;

final class TrackMetadataCallback
    implements MetadataCallback
{

    final Audio179798 activity;

    final AudioItem item;

    /**
     * Runs the same steps as ShowTrackInfoErrorTask, but prepares the dialog after the fields are
     * filled and uses the artist, album and year when metadata is present.
     */
    @Override
    public final void onMetadataRetrieved(MediaMetadata mediamedata)
    {
        activity.removeDialog(3);
        activity.hideProgressDialog();
        activity.trackTitle = item.title;
        // Null metadata clears the fields so nothing from the previous track is shown.
        if (mediamedata != null)
        {
            activity.trackArtist = mediamedata.artist;
            activity.trackAlbum = mediamedata.album;
            activity.trackYear = mediamedata.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfoData();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    TrackMetadataCallback(Audio179798 audio179798, AudioItem audioitem)
    {
        activity = audio179798;
        item = audioitem;
    }
}
