/*
 * Fills the track-info fields from the item and the MediaMetadata passed to onInfoLoaded, then
 * binds them, shows dialog 2 and logs an analytics event. Null metadata is not treated as an
 * error: artist, album and year become empty strings and the dialog still opens.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoLoadCallback implements MetadataCallback {

	final Audio179785 audio;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Audio179785 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final MediaMetadata metadata) {
		audio.removeDialog(3);
		
		Audio179785.clearTrackInfo(audio);

		audio.trackInfoTitle = item.title;
      	if (metadata != null) {
      		audio.trackInfoArtist = metadata.artist;
      		audio.trackInfoAlbum = metadata.album;
      		audio.trackInfoYear = metadata.year;
      	} else {
      		audio.trackInfoArtist = "";
      		audio.trackInfoAlbum = "";
      		audio.trackInfoYear = "";
      	}
		
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		Audio179785.bindTrackInfo(audio);
	    
		audio.showingTrackInfo = true;
		// In the error task the dialog is prepared before binding; here it is prepared after
		// binding.
		Audio179785.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
