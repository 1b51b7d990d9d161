package com.mivorio.dev531164.app555919;

/**
 * Forwards a successful metadata load to the activity and keeps the error HTML for some error
 * codes.
 */
final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener
{
	final Audio179843 audio;
	final AudioItem item;

	TrackInfoLoadListener( Audio179843 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded( TrackMetadata metadata )
	{
		audio.onTrackInfoLoaded( item, metadata );
	}

	@Override
	public final void onLoadError( String html, int error )
	{
		switch ( error )
		{
			// Only codes -3 and -1 keep the HTML; other errors are ignored.
			case -3:
			case -1:
				audio.lastBadTrackInfoHtml = html;
				break;
		}
	}
}
