package com.mivorio.dev531164.app555919;

//	Showing --> Track Info --> Fallback

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio179809 owner;

	final AudioItem item;

	TrackInfoErrorRunnable(final Audio179809 owner_, final AudioItem item_)
	{
		owner = owner_;
		item = item_;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Audio179809.clearTrackInfoViews(owner);

		// Runs before the fields are set, unlike the success path, which prepares after binding.
		Audio179809.prepareTrackInfoDialog(owner);

		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;

		Audio179809.bindTrackInfoViews(owner);

		owner.mShowingTrackInfo = true;

		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
