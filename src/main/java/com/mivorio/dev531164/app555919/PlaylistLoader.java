package com.mivorio.dev531164.app555919;

/**
 * The download cache's index: one CacheItem per track uri, with the path of its downloaded file.
 * Not to be confused with Playlist.PlaylistLoader, which reads and writes playlist files.
 */
public interface PlaylistLoader {

    /**
     * Told of each change of a track's cache state, keyed by the track's uri.
     */
    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    /**
     * True when the index has an entry for uri, whatever its state.
     */
    boolean contains(String uri);

    /** True when the track's file was downloaded (and not deleted since). */
    boolean isCached(String uri);

    /** The track's entry, or CacheItem.empty() when it has none. */
    CacheItem getItem(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** The folder downloaded tracks are kept in. */
    String getCacheDirPath();

    /** The path set for the track's file, "" when none. */
    String getPath(String uri);

    /** The file name a downloaded track gets in the cache folder. */
    String getLocalName(String uri);

    /** The path a downloaded track gets: the cache folder plus its local name. */
    String createPath(String uri);

    /**
     * Sets the download percentage and the state of the track's entry in one call.
     */
    void setItem(String uri, int percent, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setItemProgress(String uri, int percent);

    void setPath(String uri, String path);

    void setSaved(String uri, boolean saved);

    void setListener(Listener listener);
}
