/*
 * Passes the result of a metadata fetch for one audio item back to the activity, keeping the error
 * text only for two failure codes.
 */
package com.mivorio.dev531164.app555919;

final class Audio179784$16 implements MetadataFetchTask.LoadListener
{
    final Audio179784 activity;
    final AudioItem item;

    Audio179784$16(Audio179784 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        this.activity.onPlaybackMetadataReceived(this.item, metadata);
    }

    @Override
    public final void onLoadFailed(String error, int reason)
    {
        // Reasons -3 and -1 store the error text on the activity; any other reason is dropped.
        switch (reason)
        {
            case -3:
            case -1:
                this.activity.lastBadInfoHtml = error;
                break;
            default:
                break;
        }
    }
}
