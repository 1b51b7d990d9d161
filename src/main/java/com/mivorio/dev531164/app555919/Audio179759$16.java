package com.mivorio.dev531164.app555919;

final class Audio179759$16
        implements MetadataFetchTask.LoadListener
{


    Audio179759$16(Audio179759 audio179759, AudioItem audioitem)
    {
        this$0 = audio179759;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audio179759.access$2800(this$0, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text. Other codes are ignored.
        switch (i)
        {
            default:
                return;

            case -3: 
            case -1: 
                this$0.lastBadHtml = s;
                return;
        }
    }

    final Audio179759 this$0;
    final AudioItem item;
}
