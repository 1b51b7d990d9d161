/*
 * Fills the owner's track-info fields from one item and its media metadata, then shows dialog 2
 * after dialog 3 is removed and the progress indicator is dismissed. Unlike the error runnable,
 * the views are refreshed before prepareTrackInfoDialog runs.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoShowRunnable implements MetadataCallback {
	final AudioItem item;
	final Audio179864 owner;

	TrackInfoShowRunnable(Audio179864 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata md) {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year, so values from a previously shown item are
		// not kept.
		if (md != null) {
			owner.trackInfoArtist = md.artist;
			owner.trackInfoAlbum = md.album;
			owner.trackInfoYear = md.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";					
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();					
		owner.showDialog(2);
		
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
