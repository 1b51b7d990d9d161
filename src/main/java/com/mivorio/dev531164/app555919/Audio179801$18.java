package com.mivorio.dev531164.app555919;

final class Audio179801$18
	implements Runnable
{
	final Audio179801 owner;
	
	final AudioItem track;
	
	Audio179801$18(Audio179801 audio17, AudioItem audioit)
	{
		owner = audio17;
		track = audioit;
	}

	/**
	 * Fallback when the file cannot be read: the dialog shows the title and description only.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.ensureTrackInfoReady();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
