package com.mivorio.dev531164.app555919;

final class Audio179766$16
    implements DownloadListener2.MetadataListener
{

    final Audio179766 owner;
    final com.mivorio.dev531164.app555919.AudioItem val$mi;

    @Override
    public final void onMetadata(com.mivorio.dev531164.app555919.StreamMetadata streammetadata)
    {
        // This forwards stream metadata for the captured item val$mi to the owning activity.
        owner.showTrackInfo(val$mi, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text, for later display as the last bad track. All
        // other codes are ignored.
        switch (i)
        {
        case -3:
        case -1:
            owner.lastBadTrackHtml = s;
            break;
        default:
            break;
        }
    }

    Audio179766$16(Audio179766 audio179766, com.mivorio.dev531164.app555919.AudioItem audioitem)
    {
        owner = audio179766;
        val$mi = audioitem;
    }
}
