package com.mivorio.dev531164.app555919;

final class Audio179862$16 implements MetadataFetchTask.LoadListener {
    final Audio179862 audio;
    final AudioItem item;

    Audio179862$16(Audio179862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Hands the fetched metadata and its item back to the activity.
        Audio179862.access$2800(audio, item, metadata);
    }

    @Override
    public final void onError(String error, int result) {
        // only results -3 and -1 keep the message
        switch (result) {
            case -3:
            case -1:
                audio.metadataError = error;
                break;
        }
    }
}
