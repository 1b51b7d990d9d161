package com.mivorio.dev531164.app555919;

final class Audio179799$18 implements Runnable {
	final Audio179799 owner;
	final AudioItem item;

	Audio179799$18(final Audio179799 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		// Fallback for when metadata could not be read: the info dialog still opens, showing only
		// the item's own title and description.
		owner.removeDialog(3);
		Audio179799.access$4900(owner);

		Audio179799.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio179799.access$4600(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
