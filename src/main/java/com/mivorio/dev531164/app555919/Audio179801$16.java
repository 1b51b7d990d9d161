package com.mivorio.dev531164.app555919;

/**
 * Handles the metadata fetch result for one track and passes it to the owner.
 */
final class Audio179801$16
	implements MetadataFetchTask.LoadListener
{
	final Audio179801 owner;
	
	final AudioItem track;
	
	Audio179801$16(Audio179801 audio17, AudioItem audioit)
	{
		owner = audio17;
		track = audioit;
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata)
	{
		owner.showTrackInfo(track, trackmetadata);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		// Only codes -1 and -3 keep the returned text in lastBadHtml; -2 and every other code drop
		// it.
		switch (i)
		{
		case -3: 
		case -1: 
			break;
			
		case -2: 
		default:
			return;
		}
		owner.lastBadHtml = s;
	}
}
