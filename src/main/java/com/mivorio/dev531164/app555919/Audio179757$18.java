package com.mivorio.dev531164.app555919;

final class Audio179757$18 implements Runnable
{
    final Audio179757 owner;
    final AudioItem item;

    Audio179757$18(final Audio179757 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when the asset descriptor fails: the dialog is still shown, with only the item's
        // own title and description.
        this.owner.removeDialog(3);
        this.owner.closeTrackInfoDialog();
        this.owner.enableMediaButtons();
        this.owner.trackInfoTitle = item.title;
        // Fields are cleared explicitly so that no values from an earlier track appear.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.createTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
