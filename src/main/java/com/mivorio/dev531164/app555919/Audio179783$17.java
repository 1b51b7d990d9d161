/*
 * Metadata callback that dismisses dialog 3, fills the owner's track-info fields and opens dialog
 * 2. Title and description come from the item, and artist, album and year come from the metadata;
 * a null metadata leaves those three empty. The Shoutcast field is always cleared, and an
 * analytics event records MediaMetadata as the source.
 */
package com.mivorio.dev531164.app555919;

final class Audio179783$17 implements MetadataCallback {
    final Audio179783 owner;
    final AudioItem item;

    Audio179783$17(Audio179783 this$0, AudioItem audioItem) {
        this.owner = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.owner.removeDialog(3);
        Audio179783.access$4900(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio179783.access$4600(this.owner);
        this.owner.showingTrackInfo = true;
        Audio179783.access$5200(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
