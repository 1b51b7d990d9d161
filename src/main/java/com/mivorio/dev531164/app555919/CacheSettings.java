package com.mivorio.dev531164.app555919;

import android.os.Environment;

/**
 * When tracks may be downloaded to the cache, which lives on external storage.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only disables the cache.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads left QUEUED (the app stopped before they ran) are started again when the cache is usable. */
    static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
