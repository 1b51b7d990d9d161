package com.mivorio.dev531164.app555919;

final class ShowTrackInfoLoadListener implements MetadataFetchTask.LoadListener {
	final Audio179791 owner;
	final AudioItem item;
	ShowTrackInfoLoadListener(Audio179791 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata); }
	@Override
	public final void onLoadError(String url, int responseCode) {
		// Only response codes -3 and -1 record the URL as bad. All other codes are ignored.
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastBadTrackInfoHtml = url; 
			break;
		default:
			break;
		}
	}
}
