package com.mivorio.dev531164.app555919;

final class Audio179863$16 implements TrackMetadataLoader.LoadListener {

    final Audio179863 activity;
    final AudioItem item;

    Audio179863$16(Audio179863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String msg, int code) {
        // Codes -1 and -3 keep the message as the last bad HTML. Code -2 and any other code are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = msg;
                return;
            case -2:
            default:
                return;
        }
    }
}
