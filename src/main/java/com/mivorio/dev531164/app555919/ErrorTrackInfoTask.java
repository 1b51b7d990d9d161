package com.mivorio.dev531164.app555919;

/**
 * Fallback when the track's data cannot be read: shows dialog 2 using only the item's own title
 * and description.
 */
final class ErrorTrackInfoTask implements Runnable {
    final Audio179810 owner;
    final AudioItem item;

    ErrorTrackInfoTask(Audio179810 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's own title and description.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio179810.resetTrackInfo(owner);
        // Called before the fields are filled, unlike TrackInfoCallback; refreshTrackInfoViews
        // below applies the new values.
        Audio179810.showTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio179810.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
