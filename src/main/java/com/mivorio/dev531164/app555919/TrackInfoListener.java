package com.mivorio.dev531164.app555919;

/**
 * Receives, on the main thread, what a track-info task found: a live stream's status
 * ({@link MetadataFetchTask}) or a file's tags ({@link AssetInfoTask}, {@link StreamInfoTask}).
 * The metadata is {@link TrackMetadata#empty()} for a file without tags, and null when the
 * task could not get it (no connection, no page, a page it can't read, a file it can't read).
 */
public interface TrackInfoListener {

	/**
	 * metadata may be null, or empty(), which is compared by reference with ==.
	 */
	void onTrackInfo(TrackMetadata metadata);

}
