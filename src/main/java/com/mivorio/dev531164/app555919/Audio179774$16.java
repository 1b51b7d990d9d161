/*
 * Listener for a track-info load for one item: on success the activity shows that item's metadata,
 * and on error the error text is stored only for codes -3 and -1.
 */
package com.mivorio.dev531164.app555919;

final class Audio179774$16
implements TrackInfoLoader.LoadListener
{

	Audio179774$16(Audio179774 audio179774, AudioItem audioitem)
	{
		activity = audio179774;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		// Keep the error page for these error codes
		case -3:
		case -1:
			activity.lastBadTrackInfoHtml = s;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata)
	{
		activity.showTrackInfo(item, trackmetadata);
	}

	private final Audio179774 activity;
	private final AudioItem item;
}
