package com.mivorio.dev531164.app555919;

final class Audio179833$16
implements MetadataFetchTask.LoadListener {
    final Audio179833 activity;
    final AudioItem item;

    Audio179833$16(Audio179833 audio179833, AudioItem audioItem) {
        this.activity = audio179833;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        // Passes the fetched metadata for this item back to the activity.
        Audio179833.access$2800(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message as the activity's bad-track HTML; other codes are
        // ignored.
        switch (code) {
            case -1: 
            case -3: {
                this.activity.lastBadTrackInfoHtml = message;
                return;
            }
        }
    }
}
