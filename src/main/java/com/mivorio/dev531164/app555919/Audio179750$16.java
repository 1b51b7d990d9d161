package com.mivorio.dev531164.app555919;

final class Audio179750$16 implements MetadataFetchTask.LoadListener
{

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        // Shows the fetched metadata for the item captured when this listener was created.
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep the message string on the activity; every other code is
        // ignored.
        switch (i)
        {
            case -3:
            case -1:
                audio.lastBad7Html = s;
                break;
            default:
                break;
        }
    }

    Audio179750$16(Audio179750 audio1750, AudioItem audioitem)
    {
        super();
        audio = audio1750;
        item = audioitem;
    }

    private final Audio179750 audio;
    private final AudioItem item;
}
