package com.mivorio.dev531164.app555919;

/* package-private */ final class TrackInfoLoadListener 
implements MetadataFetchTask.LoadListener {
	final Audio179838 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio179838 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata data) {
		owner.updateTrackInfoDialog(item, data);
	}

	@Override
	public final void onError(String html, int hashCode) {
		switch (hashCode) {
		case -3:
		case -1:
			// Keeps the HTML on the owner so it can be used after this callback returns.
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
