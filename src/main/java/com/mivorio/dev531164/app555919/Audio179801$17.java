package com.mivorio.dev531164.app555919;

final class Audio179801$17
	implements MetadataCallback
{
	final Audio179801 owner;
	
	final AudioItem track;
	
	Audio179801$17(Audio179801 audio17, AudioItem audioit)
	{
		owner = audio17;
		track = audioit;
	}

	/**
	 * Replaces the progress dialog with the info dialog; missing metadata leaves artist, album and
	 * year as empty strings, not null.
	 */
	@Override
	public final void onMetadata(MediaMetadata mediametadata)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = track.title;
		if (mediametadata != null)
		{
			owner.trackInfoArtist = mediametadata.artist;
			owner.trackInfoAlbum = mediametadata.album;
			owner.trackInfoYear = mediametadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// Runs after every field has been set, so the prepared dialog picks up all of them.
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.ensureTrackInfoReady();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
