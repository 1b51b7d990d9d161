package com.mivorio.dev531164.app555919;

final class Audio179770$18
		implements Runnable {
	final Audio179770 owner;
	final AudioItem item;

	Audio179770$18(Audio179770 this$0, AudioItem item) {
		owner = this$0;
		this.item = item;
	}

	/**
	 * Fallback that shows only the title and description when metadata cannot be read, with the
	 * other fields blank.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio179770.unregisterAudioControlEventListener(owner);
		Audio179770.setAudioRoute(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio179770.respectiveVolumesOnHeadphonePlugUnplug(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio",  "Show Track Info",  "Error (AssetFileDescriptor)");
	}
}
