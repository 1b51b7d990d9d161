package com.mivorio.dev531164.app555919;

/**
 * Callback that fills the activity's track info fields from media metadata and shows dialog 2.
 */
final class Audio179792$17 implements MetadataCallback
{
	final AudioItem item;
	final Audio179792 activity;

	Audio179792$17(Audio179792 paramAudio179792, AudioItem paramAudioItem)
	{
		this.activity = paramAudio179792;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadataReady(MediaMetadata paramMediaMetadata)
	{
		// Dialog 3 is removed before track info dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// With no metadata, artist, album and year are cleared to empty strings so no values from
		// an earlier track remain.
		if (paramMediaMetadata != null)
		{
			this.activity.trackInfoArtist = paramMediaMetadata.artist;
			this.activity.trackInfoAlbum = paramMediaMetadata.album;
			this.activity.trackInfoYear = paramMediaMetadata.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.bindTrackInfoViews();
		this.activity.showingTrackInfo = true;
		// State is synced only after bindTrackInfoViews and the showing flag, so the synced state
		// matches the filled views.
		this.activity.syncTrackInfoState();
		this.activity.showDialog(2);
		Analytics.track("Audio", "Show Track Info", "MediaMetadata");
	}
}
