package com.mivorio.dev531164.app555919;

final class ShowTrackInfoCallback implements MetadataCallback {
	final Audio179791 owner;
	final AudioItem item;
	ShowTrackInfoCallback(Audio179791 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	@Override
	public final void onMetadataRetrieved(MediaMetadata mediaMetadata) {
		// Dialog 3 is removed and fetching stops before dialog 2 shows the info, so both dialogs
		// are never shown together.
		owner.removeDialog(3);
		owner.stopFetchingTrackInfo();
		owner.trackInfoTitle = item.title;
		if (mediaMetadata != null) {
			owner.trackInfoArtist = mediaMetadata.artist;
			owner.trackInfoAlbum  = mediaMetadata.album;
			owner.trackInfoYear   = mediaMetadata.year;
		}
		else
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackDescription();
		owner.showingTrackInfo = true;
		owner.savePreferences();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
