package com.mivorio.dev531164.app555919;

//	Showing --> Track Info

final class TrackInfoShowListener implements MetadataCallback
{
	final Audio179809 owner;

	final AudioItem item;

	TrackInfoShowListener(final Audio179809 owner_, final AudioItem item_)
	{
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onTrackInfoLoaded(final MediaMetadata metadata)
	{
		// Dialog 3 is dismissed before dialog 2 is shown.
		owner.removeDialog(3);

		Audio179809.clearTrackInfoViews(owner);

		owner.mTrackInfoTitle = item.title;

		// Null metadata still shows the dialog, with empty artist, album and year but the item's
		// title and description.
		if (metadata != null)
		{
			owner.mTrackInfoArtist = metadata.artist;
			owner.mTrackInfoAlbum = metadata.album;
			owner.mTrackInfoYear = metadata.year;
		}
		else
		{
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}
		// Always cleared because this path has no stream data.
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;

		Audio179809.bindTrackInfoViews(owner);

		owner.mShowingTrackInfo = true;

		Audio179809.prepareTrackInfoDialog(owner);

		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
