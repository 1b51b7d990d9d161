/*
 * Once metadata for an item arrives, fills the activity's track-info fields from the metadata and
 * the item, refreshes the views, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555919;

final class Audio179774$17
	implements MetadataCallback
{

	Audio179774$17(Audio179774 audio179774, AudioItem audioitem)
	{
		activity = audio179774;
		item = audioitem;
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata)
	{
		activity.removeDialog(3);
		activity.clearLoadingState();
		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty, so the dialog still shows the item's
		// title and description.
		if(mediametadata != null)
		{
			activity.trackInfoArtist = mediametadata.artist;
			activity.trackInfoAlbum = mediametadata.album;
			activity.trackInfoYear = mediametadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoProgress();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final Audio179774 activity;
	private final AudioItem item;
}
