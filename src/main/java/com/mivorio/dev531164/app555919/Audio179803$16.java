package com.mivorio.dev531164.app555919;

final class Audio179803$16 implements MetadataFetchTask.LoadListener {
    final Audio179803 this$0;
    final AudioItem val$a;

    Audio179803$16(Audio179803 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override // com.mivorio.dev531164.app555919.MetadataFetchTask.LoadListener
    public final void onInfoReady(TrackMetadata metadata) {
        Audio179803.showTrackInfo(this.this$0, this.val$a, metadata);
    }

    /**
     * Only codes -3 and -1 keep the message as the track error. All other codes are silently
     * dropped.
     */
    @Override // com.mivorio.dev531164.app555919.MetadataFetchTask.LoadListener
    public final void onFileError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                this.this$0.trackError = message;
                return;
            default:
        }
    }
}
