package com.mivorio.dev531164.app555919;

/**
 * Receives metadata load results for one audio item and forwards them to the owning screen.
 */
final class TrackMetadataCallback implements TrackMetadataLoader.LoadListener
{
	final Audio179809 owner;
	final AudioItem item;

	TrackMetadataCallback(final Audio179809 owner_, final AudioItem item_)
	{
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata info)
	{
		Audio179809.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onMetadataError(String message, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 record the message as the last invalid info URL; other errors are
		// ignored.
		case -3:
		case -1:

			owner.mLastInvalidInfoUrl = message;
			break;
		default:
			break;
		}
	}
}
