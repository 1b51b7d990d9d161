/*
 * Fills the activity's track info fields for one item from the retrieved media metadata, or with
 * empty strings when none came back, then shows dialog 2 and records an event through Analytics.
 */
package com.mivorio.dev531164.app555919;

final class Audio179784$17 implements MetadataCallback
{
    final Audio179784 activity;
    final AudioItem item;

    Audio179784$17(Audio179784 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(MediaMetadata metadata)
    {
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoProgress();
        this.activity.trackInfoTitle = this.item.title;
        // Title and description always come from the item itself; only artist, album and year
        // depend on the metadata.
        if (metadata != null)
        {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are filled and updateTrackInfo is called before the dialog is prepared and
        // shown.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
