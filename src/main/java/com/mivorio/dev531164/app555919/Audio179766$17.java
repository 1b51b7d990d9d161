package com.mivorio.dev531164.app555919;

final class Audio179766$17
    implements TrackInfoListener
{

    final Audio179766 owner;
    final com.mivorio.dev531164.app555919.AudioItem val$mi;

    @Override
    public final void onTrackInfo(com.mivorio.dev531164.app555919.TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata gives empty strings, so the
        // fields never keep values from the previous track.
        owner.removeDialog(3);
        Audio179766.access$4900(owner);
        owner.trackInfoTitle = val$mi.title;
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$mi.description;
        Audio179766.access$4600(owner);
        owner.showingTrackInfo = true;
        Audio179766.access$5200(owner);
        // showingTrackInfo is set before showDialog(2), so the dialog shows the values that were
        // just filled in.
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio179766$17(Audio179766 audio179766, com.mivorio.dev531164.app555919.AudioItem audioitem)
    {
        owner = audio179766;
        val$mi = audioitem;
    }
}
