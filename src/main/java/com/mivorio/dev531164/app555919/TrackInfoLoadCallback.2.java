/*
 * Metadata callback that forwards stream metadata for the item to the owner, and records the
 * failing URL in lastInvalidUrl for error codes -3 and -1 only.
 */
package com.mivorio.dev531164.app555919;

final class TrackInfoLoadCallback implements MetadataFetcher.MetadataListener
{
	final Audio179824 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio179824 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onMetadata(StreamMetadata metadata) {
		owner.updateShoutcastTrackInfo
			(item, metadata);
	}

	@Override public final void onError(String url, int error) {
		// Every other error code leaves lastInvalidUrl unchanged.
		switch (error) {
			case -3:
			case -1:
				owner.lastInvalidUrl = url;
				break;
			default:
				break;
		}
	}
}
