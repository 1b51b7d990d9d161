package com.mivorio.dev531164.app555919;

/**
 * Fallback when the file descriptor cannot be read; it shows track info using only the item's
 * title and description.
 */
final class Audio179792$18 implements Runnable
{
	final AudioItem item;
	final Audio179792 activity;

	Audio179792$18(Audio179792 paramAudio179792, AudioItem paramAudioItem)
	{
		this.activity = paramAudio179792;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Synced right after clearing, before the fields are filled and the showing flag is set.
		this.activity.syncTrackInfoState();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.bindTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.track("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
