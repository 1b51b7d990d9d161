package com.mivorio.dev531164.app555919;

final class MetadataShowCallback implements MetadataCallback
{
	final Audio179843 audio;
	final AudioItem item;

	MetadataShowCallback( Audio179843 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata( AudioMetadata md )
	{
		// Dialog 3 is closed and its timeout cancelled before dialog 2 is shown, so the timeout
		// cannot fire later and override the result.
		audio.removeDialog( 3 );
		audio.cancelTrackInfoTimeout();
		audio.trackInfoTitle = item.title;

		// Null metadata blanks the fields, so values from the previous track never remain.
		if ( md != null )
		{
			audio.trackInfoArtist = md.artist;
			audio.trackInfoAlbum = md.album;
			audio.trackInfoYear = md.year;
		}
		else
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";

		audio.trackInfoShoutcast = ""; // don't have shoutcast data
		audio.trackInfoDescription = item.description;

		audio.cancelLastToast();

		audio.showingTrackInfo = true;

		// The fields are filled in first, so the dialog is refreshed with the new values.
		audio.updateTrackInfoDialog();
		audio.showDialog( 2 );

		Analytics.logEvent( "Audio", "Show Track Info", "MediaMetadata" );
	}
}
