package com.mivorio.dev531164.app555919;

/**
 * Listener for a metadata fetch on one track; it forwards a result to the activity.
 */
final class Audio179792$16 implements MetadataFetchTask.LoadListener
{
	final AudioItem item;
	final Audio179792 activity;

	Audio179792$16(Audio179792 paramAudio179792, AudioItem paramAudioItem)
	{
		this.activity = paramAudio179792;
		this.item = paramAudioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata paramTrackMetadata)
	{
		this.activity.showTrackInfo(this.item, paramTrackMetadata);
	}

	@Override
	public final void onFailed(String paramString, int paramInt)
	{
		switch (paramInt)
		{
		// Only codes -3 and -1 keep the failure text; other codes are ignored.
		case -3:
		case -1:
			this.activity.lastBadHtml = paramString;
			break;
		default:
			break;
		}
	}
}
