/*
 * Listener that hands fetched metadata for the captured item to the Audio179812 activity's
 * showTrackInfo. On failure it keeps the returned HTML in lastBadHtml, but only when the status is
 * -1 or -3.
 */
package com.mivorio.dev531164.app555919;

final class Audio179812$16
        implements MetadataFetchTask.LoadListener
{
    final Audio179812 audio;
    final AudioItem item;

    Audio179812$16(Audio179812 audioActivity, AudioItem audioItem)
    {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String html, int status)
    {
        // Statuses -2 and 0, and any status not listed, return without touching the activity.
        switch (status)
        {
            case -2:
            case 0:
            default:
                return;
            case -1:
            case -3:
                audio.lastBadHtml = html;
                return;
        }
    }
}
