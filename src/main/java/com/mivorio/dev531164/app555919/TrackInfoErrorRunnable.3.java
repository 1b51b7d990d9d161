package com.mivorio.dev531164.app555919;

/* package-private */ final class TrackInfoErrorRunnable 
implements Runnable {
	final Audio179838 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio179838 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.closeRadio();

		// Dismissed before the fields change, so the dialog does not show a mix of old and new
		// values.
		owner.dismissTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		// Only the item's title and description are known here; the other fields are cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.formatTrackMetadata();

		owner.showingTrackInfo = true;

		owner.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
