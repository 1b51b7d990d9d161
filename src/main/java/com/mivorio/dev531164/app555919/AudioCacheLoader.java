package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index that AudioCacheSaver wrote to the app's file FILENAME and broadcasts
 * AudioCacheLoader.broadcast.LOADED with FILENAME and the map as AUDIO_CACHE, or ERROR with
 * FILENAME. A file not written yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        Intent broadcast = new Intent("com.mivorio.dev531164.app555919.AudioCacheLoader.broadcast.LOADED");
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                // Each entry must be read in the order AudioCacheSaver writes it: uri, state name,
                // progress, path, saved. A count of zero or less reads no entries.
                for (int count = in.readInt(); count > 0; count--) {
                    String uri = in.readUTF();
                    // A state name that CacheState lacks throws IllegalArgumentException, which is
                    // reported below as ERROR.
                    cache.setStatus(uri, CacheItem.CacheState.valueOf(in.readUTF()));
                    cache.setItemProgress(uri, in.readInt());
                    cache.setPath(uri, in.readUTF());
                    cache.setSaved(uri, in.readBoolean());
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast.setAction("com.mivorio.dev531164.app555919.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531164.app555919.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev531164.app555919.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
