/*
 * Shows the track-info dialog for an item whose details could not be read. The title and
 * description come from the item, and artist, album, year and shoutcast are cleared. Dialog 2
 * opens after dialog 3 is removed, and an analytics event records this error path.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;
	final Audio179864 owner;
	
	TrackInfoErrorRunnable(Audio179864 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
