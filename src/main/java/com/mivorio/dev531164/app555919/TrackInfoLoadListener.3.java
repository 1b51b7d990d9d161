package com.mivorio.dev531164.app555919;

final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener
{

    final Audio179798 activity;

    final AudioItem item;

    TrackInfoLoadListener(Audio179798 audio179798, AudioItem audioitem)
    {
        activity = audio179798;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3: 
        case -1: 
            activity.lastBadInfoHtml = s;
            break;

        default:
            break;
        }
    }
}
