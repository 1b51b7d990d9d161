package com.mivorio.dev531164.app555919;

/**
 * Listener for a metadata fetch on one item. Errors only record the message; nothing is shown to
 * the user.
 */
final class Audio179850$16 implements MetadataFetchTask.LoadListener
{
    final Audio179850 this$0;
    final AudioItem    item;
    
    Audio179850$16(final Audio179850 audio, final AudioItem item) {

        this$0 = audio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int errorCode) {

        switch(errorCode)
        {
        // Only codes -3 and -1 store the message in lastBadHtml. All other codes are ignored.
        case -3:
        case -1:
            this$0.lastBadHtml = message;
            break;

        }
    }
    
    @Override
    public final void onLoaded(final TrackMetadata track) {

        this$0.showTrackInfo(item, track);
    }
}
