/*
 * Runnable for the asset-descriptor error path: it removes dialog 3, closes the owner's asset file
 * descriptor, and refreshes the track view. It then fills the owner's track fields with just the
 * item's title and description, blanking artist, album, year and stream fields. It rebuilds the
 * description, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555919;

final class AssetErrorTrackInfoTask implements Runnable
{
	final Audio179824 owner;
	final AudioItem item;

	AssetErrorTrackInfoTask(Audio179824 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run() {
		owner.removeDialog(3);
		owner.closeAssetFileDescriptor();

		owner.updateTrackInfoView
			();

		owner.trackTitle = item.title;

		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.constructTrackDescription
			();

		owner.showingTrackInfo = true;
		owner.showDialog
			(2);

		Analytics.trackEvent
			("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
