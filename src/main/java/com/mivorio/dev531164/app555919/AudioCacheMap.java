/*
 * Keeps, per track uri, one CacheItem with the download state, the progress percent, the local
 * path and a saved flag. Setters create an entry on first use through item(), while getters hand
 * back CacheItem.empty() for an unknown uri and add nothing. Every method that touches items holds
 * this map's own lock, and AudioCacheSaver takes the same lock while it walks items. A status
 * change goes to the one listener set through setListener. The parcel form that writeToParcel
 * writes is read back by CREATOR in the same field order.
 */
package com.mivorio.dev531164.app555919;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's index in memory: track uri to CacheItem. Parcelable, so AudioCacheService
 * can hand it to AudioCacheSaver and take it back from AudioCacheLoader. The screens read it
 * from their own threads (CacheSyncTask), hence the locking.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {

    /** Stands for "no map"; AudioCacheService replaces it with a fresh one. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so that AudioCacheSaver can walk it; anyone iterating it must synchronize on
     * this map, as the methods here do.
     */
    final Map<String, CacheItem> items = new HashMap<>();

    /**
     * There is at most one listener: a new setListener call replaces the old one, and null turns
     * reporting off.
     */
    private PlaylistLoader.Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Finds or creates the entry. Each caller either holds this map's lock or, in CREATOR, fills a
     * map that nobody else can see yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // A uri that has an entry but was never marked saved, for example one still downloading,
        // counts as not cached.
        CacheItem item = items.get(uri);
        return item != null && item.saved;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        // An unknown uri gets the shared empty item and is not added, so a lookup never grows the
        // map.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /** The app's own folder on external storage, which needs no context to name. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev531164.app555919/cache/audio").getPath();
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The uri's hash keeps two tracks with the same file name apart. */
    @Override
    public String getLocalName(String uri) {
        // For example, a uri ending in /song.mp3 becomes the hex of uri.hashCode() followed by
        // _song.mp3; the same uri always gives the same name.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public String createPath(String uri) {
        // Depends only on the uri, so any instance, even a fresh one, gives the same path for a
        // track.
        return new File(getCacheDirPath(), getLocalName(uri)).getPath();
    }

    @Override
    public synchronized void setItem(String uri, int percent, CacheItem.CacheState status) {
        item(uri).progress = percent;
        setStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        // Setting the status a uri already has changes nothing and calls no listener; the listener
        // runs while this map's lock is held.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setItemProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public synchronized void setSaved(String uri, boolean saved) {
        item(uri).saved = saved;
    }

    @Override
    public synchronized void setListener(PlaylistLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Writes the count first, then for each entry its key, state name, progress, path and
        // saved as 1 or 0; createFromParcel reads in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.progress);
            out.writeString(item.path);
            out.writeInt(item.saved ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // item() returns the existing entry for a repeated uri, so a later record
                // overwrites an earlier one; a count of zero or less gives an empty map. The
                // fields are set directly, so no listener is called.
                CacheItem item = map.item(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.path = in.readString();
                item.saved = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
