package com.mivorio.dev531164.app555919;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audio179791 owner;
	final AudioItem item;
	ShowTrackInfoErrorTask(Audio179791 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopFetchingTrackInfo();
		// Preferences are saved here before showingTrackInfo is set. In ShowTrackInfoCallback they
		// are saved after it is set, so the saved flag can differ between the two paths.
		owner.savePreferences();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackDescription();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
