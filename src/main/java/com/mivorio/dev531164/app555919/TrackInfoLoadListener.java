/*
 * Passes metadata loaded for one AudioItem to the activity's onMetadataLoaded. Status callbacks
 * only record the URL in activity.lastBadHtml.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoLoadListener implements LoadListener {
    final Audio179778 activity;
    final AudioItem item;
    TrackInfoLoadListener(Audio179778 a, AudioItem i) {
        activity = a;
        item = i;
    }
    @Override
    public final void onMetadataReady(TrackMetadata metadata) {
        activity.onMetadataLoaded(item, metadata);
    }
    
    @Override
    public final void onStatus(String url, int result) {
        switch(result) {
        // Codes -1 and -3 record the URL; 0 and any other code are ignored.
        case 0:
            break;
        case -1:
            activity.lastBadHtml = url;
            break;
        case -3:
            activity.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
