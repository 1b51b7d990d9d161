/*
 * Shows dialog 2 for one item using only its title and description, with the other fields left
 * blank, and records an error-labelled event through Analytics.
 */
package com.mivorio.dev531164.app555919;

final class Audio179784$18 implements Runnable
{
    final Audio179784 activity;
    final AudioItem item;

    Audio179784$18(Audio179784 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoProgress();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked because this path has no metadata to fill
        // them.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
