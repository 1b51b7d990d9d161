package com.mivorio.dev531164.app555919;

// Receives the result of fetching track metadata for an audio item.
final class MetadataFetchListener
	implements MetadataFetchTask.LoadListener
{

	final Audio179744 activity;
	final AudioItem item;

	MetadataFetchListener(Audio179744 audio179744, AudioItem audioitem)
	{
		activity = audio179744;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata)
	{
		Audio179744.showTrackInfo(activity, item, trackmetadata);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only statuses -3 and -1 keep the text, as the activity's last bad track info HTML; every
		// other status is ignored.
		switch (i)
		{
		default:
			break;

		case -3:
		case -1:
			activity.lastBadTrackInfoHtml = s;
			break;
		}
	}
}
