package com.mivorio.dev531164.app555919;

final class Audio179766$18
    implements Runnable
{

    final Audio179766 owner;
    final com.mivorio.dev531164.app555919.AudioItem val$mi;

    @Override
    public final void run()
    {
        // This is the fallback when metadata could not be read. Only the item's own title and
        // description are shown, and the other fields are cleared.
        owner.removeDialog(3);
        Audio179766.access$4900(owner);
        Audio179766.access$5200(owner);
        owner.trackInfoTitle = val$mi.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$mi.description;
        Audio179766.access$4600(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // This analytics label marks that track info came from the fallback path, not from
        // metadata.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio179766$18(Audio179766 audio179766, com.mivorio.dev531164.app555919.AudioItem audioitem)
    {
        owner = audio179766;
        val$mi = audioitem;
    }
}
