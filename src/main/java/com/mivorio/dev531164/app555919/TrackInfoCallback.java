package com.mivorio.dev531164.app555919;

// Shows the track info dialog once the media metadata of an audio item is known.
final class TrackInfoCallback
	implements MetadataCallback
{

	final Audio179744 activity;
	final AudioItem item;

	TrackInfoCallback(Audio179744 audio179744, AudioItem audioitem)
	{
		activity = audio179744;
		item = audioitem;
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata)
	{
		// Dialog 3 is the progress dialog, and it is removed before dialog 2 shows the track info.
		activity.removeDialog(3);
		Audio179744.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		if (mediametadata != null)
		{
			activity.trackInfoArtist = mediametadata.artist;
			activity.trackInfoAlbum = mediametadata.album;
			activity.trackInfoYear = mediametadata.year;
		} else
		{
			// Missing metadata blanks these fields so values from the previous track are not
			// displayed.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio179744.resetTrackInfoText(activity);
		activity.showingTrackInfo = true;
		Audio179744.showTrackInfoDialog(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
