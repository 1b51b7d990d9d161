package com.mivorio.dev531164.app555919;

final class Audio179776$17 implements MetadataCallback
{
	final Audio179776 owner;
	final AudioItem item;

	Audio179776$17(Audio179776 audio179776, AudioItem audioitem)
	{
		owner = audio179776;
		item = audioitem;
	}

	@Override
	public final void onMetadataRetrieved(MediaMetadata mediametadata)
	{
		// Removes dialog 3 before showing the info dialog, so the two dialogs never appear
		// together.
		owner.removeDialog(3);
		Audio179776.access$4900(owner);
		owner.trackInfoTitle = item.title;
		// Without metadata, the artist, album and year are set to empty strings so that values
		// from an earlier track do not carry over.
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
		// The shoutcast field is always cleared, because this path is for metadata read from the
		// media itself.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio179776.access$4600(owner);
		owner.showingTrackInfo = true;
		Audio179776.access$5200(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
