package com.mivorio.dev531164.app555919;

final class Audio179776$16 implements MetadataFetchTask.LoadListener
{
	final Audio179776 owner;
	final AudioItem item;

	Audio179776$16(Audio179776 audio179776, AudioItem audioitem)
	{
		owner = audio179776;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		// Only error codes -3 and -1 record the message as lastBadHtml. All other codes are
		// ignored.
		case -3:
		case -1:
			owner.lastBadHtml = s;
			return;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		Audio179776.access$2800(owner, item, trackmetadata);
	}
}
