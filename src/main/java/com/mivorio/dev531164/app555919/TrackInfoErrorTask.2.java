/*
 * Fills the track-info fields from the item alone: title and description are kept, while artist,
 * album, year and Shoutcast are blanked. It then binds them, shows dialog 2 and logs an error
 * event to analytics.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoErrorTask implements Runnable {
	final Audio179785 audio;
	final AudioItem item;
	
	TrackInfoErrorTask(final Audio179785 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
	    audio.removeDialog(3);

		Audio179785.clearTrackInfo(audio);
		Audio179785.prepareTrackInfoDialog(audio);
		
		audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    
	    Audio179785.bindTrackInfo(audio);
	    
		audio.showingTrackInfo = true;
	    audio.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
