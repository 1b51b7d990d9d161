/*
 * Runs on the IntentService worker thread, one intent at a time. It writes the cache map to the
 * named private file and then reports SAVED or ERROR in a broadcast that carries the file name.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache index (extra AUDIO_CACHE) to the app's file FILENAME, then broadcasts
 * AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME. AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev531164.app555919.extra.AUDIO_CACHE");
        String result = "com.mivorio.dev531164.app555919.AudioCacheSaver.broadcast.SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                // Same monitor as AudioCacheMap's synchronized methods, so no entry changes while
                // it is written.
                synchronized (cache) {
                    // Count first, then per entry the uri, state name, progress, path and saved
                    // flag; AudioCacheLoader reads the fields back in this order.
                    out.writeInt(cache.items.size());
                    for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.state.name());
                        out.writeInt(item.progress);
                        out.writeUTF(item.path);
                        out.writeBoolean(item.saved);
                    }
                }
            } finally {
                // Closing flushes the buffered bytes into the file, and it runs even when a write
                // throws.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // MODE_PRIVATE replaces the old file, so a failed write can leave it partly written.
            result = "com.mivorio.dev531164.app555919.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531164.app555919.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
