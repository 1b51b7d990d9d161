/*
 * Runnable for one item that fills the track-info fields with only the item's title and
 * description, sets artist, album, year and comment to empty strings, then shows dialog 2.
 */
package com.mivorio.dev531164.app555919;

final class Audio179806$18 implements Runnable
{
	final Audio179806 activity;
	final AudioItem item;

	Audio179806$18(Audio179806 audio179806, AudioItem audioItem2)
	{
		super();
		activity = audio179806;
		item = audioItem2;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);
		
		Audio179806.access$4900(activity);
		Audio179806.access$5200(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		
		Audio179806.access$4600(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);		
		// The event label differs from the metadata-listener path, so analytics can count this
		// path separately.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}
}
