package com.mivorio.dev531164.app555919;

/**
 * One track's entry in the download cache (AudioCacheMap), keyed by the track's uri.
 */
public class CacheItem {

    /**
     * NONE: no entry. QUEUED to ERROR follow a download; the screens mark the track being played
     * with STREAMING, PLAYING, PAUSED and STOPPED.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * One shared instance: a write to the entry empty() returns changes the entry of every unknown
     * track.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;

    /** The downloaded file is on disk at path. */
    public boolean saved;

    /** Percent, set by the screens (0 when a track is rewound). */
    public int progress;

    /**
     * Empty, not null, until a path is set.
     */
    public String path = "";

    /** The entry of a track the cache does not know; never to be changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
