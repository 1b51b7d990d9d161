/*
 * Embedded-metadata listener that fills the activity's track-info fields for one item and then
 * shows dialog 2. The title and description always come from the item, and the comment is always
 * cleared. Artist, album and year come from the metadata, or are set to empty strings when it is
 * null.
 */
package com.mivorio.dev531164.app555919;

final class Audio179806$17 implements EmbeddedMetadataListener
{
	final Audio179806 activity;
	final AudioItem item;
	
	Audio179806$17(Audio179806 audio179806, AudioItem audioItem3) {
		super();
		activity = audio179806;
		item = audioItem3;
	}	

	@Override
	public final void onMetadataRetrieved(EmbeddedMetadata metadata) {

							activity.removeDialog(3);
	
							Audio179806.access$4900(activity);
	
							activity.trackInfoTitle = item.title;
	
							if (metadata != null) {
								activity.trackInfoArtist = metadata.artist;
								activity.trackInfoAlbum = metadata.album;
								activity.trackInfoYear = metadata.year;																	
							} else {
								activity.trackInfoArtist = "";
								activity.trackInfoAlbum = "";
								activity.trackInfoYear = "";					
							}
							
							activity.trackInfoComment = "";
							activity.trackInfoDescription = item.description;
							
							Audio179806.access$4600(activity);

							// Set before showDialog so the flag is already true while the dialog
							// is shown.
							activity.showingTrackInfo = true;
							Audio179806.access$5200(activity);
							activity.showDialog(2);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

	}
}
