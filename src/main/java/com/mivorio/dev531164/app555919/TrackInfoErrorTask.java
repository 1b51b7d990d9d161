package com.mivorio.dev531164.app555919;

// Shows the track info dialog with only the item's own data when its metadata could not be read.
final class TrackInfoErrorTask
	implements Runnable
{

	final Audio179744 activity;
	final AudioItem item;

	TrackInfoErrorTask(Audio179744 audio179744, AudioItem audioitem)
	{
		activity = audio179744;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio179744.clearTrackInfoState(activity);
		// Unlike TrackInfoCallback, this calls showTrackInfoDialog before the fields are filled
		// in.
		Audio179744.showTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		// Fields are blanked so that nothing from a previously shown track remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio179744.resetTrackInfoText(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
