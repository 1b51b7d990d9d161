/*
 * Fallback that shows the track-info dialog with only the item's title and description, clearing
 * every other field; the analytics label records this as the error path.
 */
package com.mivorio.dev531164.app555919;

final class Audio179774$18
implements Runnable
{

	Audio179774$18(Audio179774 audio179774, AudioItem audioitem)
	{
		activity = audio179774;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearLoadingState();
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final Audio179774 activity;
	private final AudioItem item;
}
