package com.mivorio.dev531164.app555919;

final class Audio179776$18 implements Runnable
{
	final Audio179776 owner;
	final AudioItem item;

	Audio179776$18(Audio179776 audio179776, AudioItem audioitem)
	{
		owner = audio179776;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This is the fallback when the media metadata cannot be read: the title and description
		// are shown, and the other fields are blank.
		owner.removeDialog(3);
		Audio179776.access$4900(owner);
		Audio179776.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio179776.access$4600(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
