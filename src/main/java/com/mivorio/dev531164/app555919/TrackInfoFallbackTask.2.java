package com.mivorio.dev531164.app555919;

/**
 * Used when metadata could not be read. It shows the track info dialog with only the item's title
 * and description.
 */
final class TrackInfoFallbackTask implements Runnable {
    final AudioItem item;
    final Audio179782 owner;

    TrackInfoFallbackTask(Audio179782 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);      // "getting track info" dialog
        owner.hideMetadataProgressDialog();
        owner.dismissTrackInfoProgressBar();
        // The fields are blanked so values left over from an earlier track are not shown.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.unzoomFonts();
        owner.showingTrackInfo = true;
        owner.showDialog(2);        // track info dialog
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
