package com.mivorio.dev531164.app555919;

/**
 * Shows the track info dialog with only the title and description, when no metadata could be read.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio179843 audio;
	final AudioItem item;

	ShowTrackInfoRunnable( Audio179843 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		audio.cancelTrackInfoTimeout();
		// Refreshed before the fields are reset, so the dialog may briefly show the previous
		// track's values until it is rebuilt.
		audio.updateTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.cancelLastToast();
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );

		Analytics.logEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
