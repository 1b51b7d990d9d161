/*
 * Track-info listener that copies the item's title and description plus any artist, album and year
 * from the received metadata into the owner, blanking them when metadata is null. It then rebuilds
 * the description, refreshes the view, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555919;

final class MetadataTrackInfoListener implements TrackInfoListener
{
	final Audio179824 owner;
	final AudioItem item;

	MetadataTrackInfoListener(Audio179824 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.closeAssetFileDescriptor();

		owner.trackTitle = item.title;

		// A null metadata object still shows the dialog, only with empty artist, album and year.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;

			owner.trackAlbum = metadata.album;

			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.constructTrackDescription
			();

		owner.showingTrackInfo = true;
		owner.updateTrackInfoView
			();
		owner.showDialog(2);

		Analytics.trackEvent
			("Audio", "Show Track Info", "MediaMetadata");
	}
}
