/*
 * Listener for the metadata fetch of one captured item. On success it forwards the item and
 * metadata through a static accessor on Audio179747; on error it may keep the returned html.
 */
package com.mivorio.dev531164.app555919;

final class Audio179747$16 implements MetadataFetchTask.LoadListener
{
    
    final Audio179747 this$0;
    final AudioItem val$item;
    
    Audio179747$16(Audio179747 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        Audio179747.access$2800(this$0, val$item, trackmetadata);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        switch (errorCode)
        {
            // Only codes -3 and -1 store the html in lastBadHtml; other codes leave it unchanged.
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
