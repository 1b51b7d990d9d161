/*
 * Keeps a map from audio source URIs to local cache files inside an Android service, and drives
 * three helper services by intent: a file downloader, a cache saver and a cache loader. Requests
 * arrive as onStartCommand actions or as direct calls through the binder. Each helper reports back
 * by broadcast to one of three receivers registered in onCreate. Those receivers update item state
 * in the map and send their own AudioCache broadcasts. The saving and loading names act as
 * in-flight guards, and queuedFileName holds a cache file to load once a pending save reports
 * back.
 */
package com.mivorio.dev531164.app555919;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every PlaylistLoader method is answered by delegating to the cache field. When cache is null, as
 * it is after onDestroy, getters return an empty value and setters do nothing.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate registers
     * it and onDestroy unregisters it and sets it back to null, so one null check answers both
     * questions.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file most recently loaded. It stays empty until a LOADED broadcast
     * matching loadingFileName arrives. onDestroy and requestPlay save the map back under this
     * name.
     */
    private String cacheFileName = "";
    /**
     * Target of the save in flight. startSaving refuses a second request for the same name, so
     * every saver outcome must reset this to an empty string, or later saves of that file would be
     * skipped.
     */
    private String savingFileName;
    private boolean saving;
    /**
     * Target of the load in flight. It guards startLoading the same way savingFileName guards
     * startSaving, and the loader receiver clears it on any matching outcome.
     */
    private String loadingFileName;
    private boolean loading;
    /**
     * Cache file waiting to be loaded after the current save. requestPlay sets it, and the saver
     * receiver consumes it on SAVED, CANCELLED or ERROR.
     */
    private String queuedFileName = "";

    /**
     * A LOADED broadcast replaces this whole object with the parcelled map, so the status listener
     * has to be attached again after each load.
     */
    private PlaylistLoader cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {

        // Hands clients a binder that wraps this instance, so they can call download, requestPlay
        // and the PlaylistLoader methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // Replaces a missing or EMPTY map with a fresh one, so the setListener call below always
        // has a real map to attach to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap();
        }

        // Each status change in the map is broadcast app-wide and then forwarded to the external
        // listener. The listener field is read when the change fires, so a later setListener call
        // takes effect without attaching again.
        cache.setListener(new PlaylistLoader.Listener() {

            @Override
            public void onStatusChanged(String from, CacheItem.CacheState status) {

                broadcastStatus(from, status);

                if (listener != null) {

                    listener.onStatusChanged(from, status);
                }
            }
        });

        if (downloaderReceiver == null) {

            // Subscribes to the four downloader outcomes that FileDownloaderReceiver turns into
            // item states.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev531164.app555919.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev531164.app555919.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531164.app555919.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (null != downloaderReceiver) {

                registerAppReceiver(downloaderReceiver, filter);
            }
        }


        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531164.app555919.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (null != saverReceiver) {

                registerAppReceiver(saverReceiver, filter);

                // The service starts with no save in flight, so an empty name cannot block the
                // first startSaving call.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531164.app555919.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (null != loaderReceiver) {

                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        // From Tiramisu on, the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out of
        // these receivers. Older versions lack that overload, so the two-argument form is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {

            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // The receivers call cache.contains without a null check, so they are unregistered before
        // cache is cleared below.
        if (downloaderReceiver != null) {

            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets the final startSaving go ahead even if a save for
            // the same name was still pending.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {

            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Writes the current map back to the loaded cache file. startSaving returns at once when
        // cacheFileName is empty, meaning nothing was ever loaded.
        startSaving(cacheFileName);

        if (cache != null) {

            // Detaches the status callback so the map no longer calls back into this service.
            cache.setListener(null);
        }

        // From here on, every PlaylistLoader method falls back to its empty default.
        cache = null;
    }

    private void startSaving(String targetName) {

        // Skips a null or empty name, a missing map, and a name already being saved. The map
        // itself travels as a Parcelable extra, which is why cache must really be an AudioCacheMap
        // for the cast. For example, two requests to save "a.dat" in a row start only one saver,
        // and the next one can start only after a saver broadcast resets savingFileName.
        if (null != targetName && 0 < targetName.length() && null != cache && !targetName.equals(savingFileName)) {

            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.FILENAME", targetName);
            saving = true;
            savingFileName = targetName;
            startService(intent);
        }
    }

    final void startLoading(String fileName) {

        // Uses the same guards as startSaving. Only the file name goes to AudioCacheLoader, and
        // the map comes back in the LOADED broadcast.
        if (null != fileName && 0 < fileName.length() && null != cache && !fileName.equals(loadingFileName)) {

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // Clears the queue entry when it names this file, so the saver receiver does not start
            // the same load a second time.
            if (fileName.equals(queuedFileName)) {

                queuedFileName = "";
            }
        }
    }

    /**
     * Used when no message is known. The FILE extra is left empty.
     */
    final void broadcastError() {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastStatus(String from, CacheItem.CacheState status) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum constant's name travels as a string, so a receiver can rebuild the value with
        // CacheState.valueOf.
        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.extra.FILE", from);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean contains(String from) {

        return null != cache && cache.contains(from);
    }

    @Override
    public final boolean isCached(String from) {

        return null != cache && cache.isCached(from);
    }

    /**
     * With no map, this returns CacheItem.empty() rather than null. The getters below likewise
     * return NONE or an empty string.
     */
    @Override
    public final CacheItem getItem(String from) {

        return null != cache ? cache.getItem(from) : CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheState getStatus(String from) {

        return null != cache ? cache.getStatus(from) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getCacheDirPath() {

        return null != cache ? cache.getCacheDirPath() : "";
    }

    @Override
    public final String getPath(String from) {

        return null != cache ? cache.getPath(from) : "";
    }

    @Override
    public final String getLocalName(String from) {

        return null != cache ? cache.getLocalName(from) : "";
    }

    @Override
    public final String createPath(String from) {

        return null != cache ? cache.createPath(from) : "";
    }

    @Override
    public final void setItem(String from, int percent, CacheItem.CacheState status) {

        // Setters are silently dropped while the service has no map, for example after onDestroy.
        if (null != cache) {

            cache.setItem(from, percent, status);
        }
    }

    @Override
    public final void setStatus(String from, CacheItem.CacheState status) {

        if (null != cache) {

            cache.setStatus(from, status);
        }
    }

    @Override
    public final void setItemProgress(String from, int percent) {

        if (null != cache) {

            cache.setItemProgress(from, percent);
        }
    }

    @Override
    public final void setPath(String from, String path) {

        if (null != cache) {

            cache.setPath(from, path);
        }
    }

    @Override
    public final void setSaved(String from, boolean saved) {

        if (null != cache) {

            cache.setSaved(from, saved);
        }
    }

    /**
     * Single external listener. A new call replaces the old one, and passing null removes it.
     */
    private PlaylistLoader.Listener listener;

    @Override
    public final void setListener(PlaylistLoader.Listener listener) {

        this.listener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the intent action. START and SET_ITEM are accepted but do nothing, and
        // unknown actions fall through. START_NOT_STICKY means the system will not recreate the
        // service just to redeliver a command after a kill.
        String intentAction = intent.getAction();

        if (intentAction.equals("com.mivorio.dev531164.app555919.AudioCache.action.START")) {

        }
        else {
            if (intentAction.equals("com.mivorio.dev531164.app555919.AudioCache.action.SAVE_CACHE")) {

                String fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");

                // A missing or empty FILENAME falls back to the default cache file name.
                // LOAD_CACHE below applies the same default.
                if (null == fileName || fileName.length() == 0) {

                    fileName = "com.mivorio.dev531164.app555919_cache.dat";
                }

                startSaving(fileName);
            }
            else {

                if (intentAction.equals("com.mivorio.dev531164.app555919.AudioCache.action.LOAD_CACHE")) {

                    String fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");

                    if (null == fileName || fileName.length() == 0) {

                        fileName = "com.mivorio.dev531164.app555919_cache.dat";
                    }

                    startLoading(fileName);
                }
                else {

                    if (intentAction.equals("com.mivorio.dev531164.app555919.AudioCache.action.SET_ITEM")) {

                    }
                    else {

                        if (intentAction.equals("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD")) {

                            // The overwrite and autoplay flags default to false when the intent
                            // omits them.
                            String downloadFrom = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev531164.app555919.extra.OVERWRITE", false);
                            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                            download(downloadFrom, overwrite, autoPlay);
                        }
                        else {

                            if (intentAction.equals("com.mivorio.dev531164.app555919.AudioCache.action.DELETE")) {

                                String deleteFrom = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");
                                deleteItem(deleteFrom);
                            }
                        }
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Treats from as a cache file name. If nothing is loaded yet, it loads at once. If another
     * file is loaded, it queues from and saves the current file first. For example, with "a.dat"
     * loaded and from "b.dat", the queue becomes "b.dat", "a.dat" is saved, and the SAVED receiver
     * then loads "b.dat". If from names the loaded file, the queue is simply cleared.
     */
    public final void requestPlay(String from) {

        if (from.length() > 0) {

            if (null == cacheFileName || cacheFileName.length() == 0) {

                startLoading(from);
            }
            else {

                if (!from.equals(cacheFileName)) {

                    queuedFileName = from;
                    startSaving(cacheFileName);
                }
                else {

                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started. Returns false for a
     * missing map, a null or empty URI, or caching disabled.
     */
    public final boolean download(String from, boolean overwrite, boolean autoPlay) {

        if (!(null == cache || null == from || from.length() <= 0)) {

            // reuse the stored file unless an overwrite was requested
            if (!overwrite && cache.isCached(from)) {

                String path = cache.getPath(from);
                File file = new File(path);

                // A cached entry whose file has vanished from disk falls through and is downloaded
                // again.
                if (file.exists()) { // Already in cache folder

                    // Marks the item READY and tells listeners the local path, passing autoplay
                    // along so a caller can start playback without a download.
                    cache.setStatus(from, CacheItem.CacheState.READY);

                    Intent fileExistsIntent = new Intent();
                    fileExistsIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.ALREADY_IN_CACHE");
                    fileExistsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    fileExistsIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", from);
                    fileExistsIntent.putExtra("com.mivorio.dev531164.app555919.extra.TO_PATH", path);
                    fileExistsIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(fileExistsIntent);
                    return true;
                }
            }

            // download to local FS because this is not in cache
            if (CacheSettings.isCacheEnabled()) {

                // The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
                // cancelDownload relies on this state.
                cache.setStatus(from, CacheItem.CacheState.QUEUED);

                // make sure the cache directory exists
                File dir = new File(cache.getCacheDirPath());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists, which is fine here.
                dir.mkdirs();

                // The path is stored in the map first, so the TO_PATH extra read back through
                // getPath matches the entry.
                String filename = cache.createPath(from);
                cache.setPath(from, filename);

                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TO_PATH", cache.getPath(from));
                intent.putExtra("com.mivorio.dev531164.app555919.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", autoPlay);
                // The downloader always receives OVERWRITE false. The caller's overwrite flag only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.mivorio.dev531164.app555919.extra.OVERWRITE", false);

                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev531164.app555919.extra.UNACCEPTABLE_MIME_TYPES", types);

                startService(intent);
                return true;
            }
        }

        return false;
    }

    public final void cancelDownload(String from) {

        // Only a DOWNLOADING item gets a CANCEL intent. A QUEUED item is left as it is, and other
        // states are ignored. The outcome arrives later as a CANCELLED broadcast, which sets the
        // item's state.
        if (!(null == cache || null == from || from.length() <= 0)) {

            CacheItem.CacheState curStatus = cache.getStatus(from);

            if (curStatus == CacheItem.CacheState.QUEUED) {


            }
            else {

                if (curStatus == CacheItem.CacheState.DOWNLOADING) {

                    Intent cancelIntent = new Intent("com.mivorio.dev531164.app555919.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", from);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the item is known to be cached, before the asynchronous delete
     * finishes and even when the stored path is empty. Returns false when caching is disabled or
     * the item is not cached.
     */
    public final boolean deleteItem(final String from) {

        boolean result = false;

        if ((null != cache) && (null != from) && (from.length() > 0) && CacheSettings.isCacheEnabled()) {

            if (cache.isCached(from)) {

                result = true;

                final String path = cache.getPath(from);

                if (null != path && path.length() > 0) {

                    File cacheFile = new File(path);

                    if (cacheFile.exists()) {

                        // DeleteFileTask removes the file off the calling thread and reports
                        // through this callback. Success marks the entry unsaved and READY and
                        // broadcasts DELETED. Failure broadcasts ERROR with a formatted message
                        // naming the path.
                        DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {

                            @Override
                            public void onResult(boolean success) {

                                if (success) {

                                    cache.setSaved(from, false);
                                    cache.setStatus(from, CacheItem.CacheState.READY);
                                    Intent removeIntent = new Intent();
                                    removeIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.DELETED");
                                    removeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    removeIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", from);
                                    removeIntent.putExtra("com.mivorio.dev531164.app555919.extra.TO_PATH", path);
                                    sendBroadcast(removeIntent);
                                }
                                else {

                                    final String errorMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                    Intent removeIntent = new Intent();
                                    removeIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.ERROR");
                                    removeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    removeIntent.putExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE", errorMsg);
                                    removeIntent.putExtra("com.mivorio.dev531164.app555919.extra.FILE", from);
                                    sendBroadcast(removeIntent);
                                }
                            }
                        });

                        deleteTask.execute(path);
                    }
                    else {

                        // The file is already gone, so the entry is reset right away and no
                        // broadcast is sent.
                        cache.setSaved(from, false);
                        cache.setStatus(from, CacheItem.CacheState.READY);
                    }
                }
            }
        }

        return result;
    }


    /**
     * Turns downloader broadcasts into item states and AudioCache broadcasts. Any URI not already
     * in the map is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");

                if ((null != from) && (from.length() > 0)) {

                    if (cache.contains(from)) {

                        String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);

                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", from);
                        downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.TO_PATH", filename);
                        sendBroadcast(downloadIntent);
                    }
                }
            }

            // DOWNLOADING is checked by its own if, while CANCELLED and ERROR sit in the else of
            // DOWNLOADED. Each action string matches only one branch, so every broadcast is
            // handled once.
            if ("com.mivorio.dev531164.app555919.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");

                if ((null != from) && (from.length() > 0)) {

                    if (cache.contains(from)) {

                        String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.TO_PATH");
                        // Marks the file as saved locally and its state DOWNLOADED, then passes
                        // the original autoplay flag on to listeners.
                        cache.setSaved(from, true);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);

                        Intent downloadOk = new Intent();
                        downloadOk.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.DOWNLOADED");
                        downloadOk.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadOk.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", from);
                        downloadOk.putExtra("com.mivorio.dev531164.app555919.extra.TO_PATH", filename);
                        downloadOk.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(downloadOk);
                    }
                }
            }
            else {

                if ("com.mivorio.dev531164.app555919.FileDownloader.broadcast.CANCELLED".equals(action)) {

                    String from = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");

                    if ((null != from) && (from.length() > 0)) {

                        if (cache.contains(from)) {

                            cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                        }
                    }
                }
                else {

                    if ("com.mivorio.dev531164.app555919.FileDownloader.broadcast.ERROR".equals(action)) {

                        String from = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");

                        if ((null != from) && (from.length() > 0)) {

                            if (cache.contains(from)) {

                                cache.setStatus(from, CacheItem.CacheState.ERROR);

                                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");

                                // A non-empty message is sent in the FILE extra of the ERROR
                                // broadcast. Otherwise broadcastError sends one with an empty
                                // FILE.
                                if (null != errorMessage && errorMessage.length() > 0) {

                                    Intent errorIntent = new Intent();
                                    errorIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.ERROR");
                                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    errorIntent.putExtra("com.mivorio.dev531164.app555919.extra.FILE", errorMessage);
                                    sendBroadcast(errorIntent);
                                }
                                else {

                                    broadcastError();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME matches savingFileName, so results for an earlier or
     * unrelated save are ignored. Each outcome clears the in-flight state and then starts any
     * queued load, whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String targetName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");

                if ((null != targetName) && targetName.equals(savingFileName)) {

                    Intent savedOkIntent = new Intent();
                    savedOkIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.SAVED");
                    savedOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedOkIntent.putExtra("com.mivorio.dev531164.app555919.extra.FILENAME", targetName);
                    sendBroadcast(savedOkIntent);
                    saving = false;
                    savingFileName = "";

                    if (null != queuedFileName && 0 < queuedFileName.length()) {

                        startLoading(queuedFileName);

                        // startLoading clears the queue only when it actually starts. This reset
                        // also drops the entry when startLoading skipped it, for example because
                        // that file is already loading.
                        queuedFileName = "";
                    }
                }
            }
            else {

                if ("com.mivorio.dev531164.app555919.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                    String targetName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");

                    if ((null != targetName) && targetName.equals(savingFileName)) {

                        broadcastCancelled(targetName);
                        saving = false;
                        savingFileName = "";

                        if (null != queuedFileName && 0 < queuedFileName.length()) {

                            // A cancelled save still lets the queued file load.
                            startLoading(queuedFileName);

                            queuedFileName = "";
                        }
                    }
                }
                else {

                    if ("com.mivorio.dev531164.app555919.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                        String targetName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");

                        if ((null != targetName) && (targetName.equals(savingFileName))) {

                            broadcastError();
                            saving = false;
                            savingFileName = "";

                            if (null != queuedFileName && 0 < queuedFileName.length()) {

                                // The same holds when the save fails.
                                startLoading(queuedFileName);

                                queuedFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME matches loadingFileName. Only LOADED changes
     * cacheFileName and the map. Cancel and error just clear the in-flight state and re-broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String targetName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");

                if (null != targetName && targetName.equals(loadingFileName)) {

                    cacheFileName = targetName;

                    // Replaces the whole map with the one the loader parcelled. The old map's
                    // listener is not carried over, which is why a new one is attached below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev531164.app555919.extra.AUDIO_CACHE");

                    if (targetName.equals(queuedFileName)) {

                        queuedFileName = "";
                    }

                    // Repeats the callback that onCreate attaches, so status changes in the new
                    // map reach both the broadcast and the external listener.
                    cache.setListener(new PlaylistLoader.Listener() {

                        @Override
                        public void onStatusChanged(String from, CacheItem.CacheState status) {

                            broadcastStatus(from, status);

                            if (AudioCacheService.this.listener != null) {

                                AudioCacheService.this.listener.onStatusChanged(from, status);
                            }
                        }
                    });

                    Intent loadedOkIntent = new Intent();
                    loadedOkIntent.setAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.LOADED");
                    loadedOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedOkIntent.putExtra("com.mivorio.dev531164.app555919.extra.FILENAME", targetName);
                    sendBroadcast(loadedOkIntent);
                    // The loading state is cleared only after LOADED is broadcast, so a new load
                    // of the same file is refused until this point.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else {

                if ("com.mivorio.dev531164.app555919.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                    String targetName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");

                    if ((null != targetName) && targetName.equals(loadingFileName)) {

                        // A cancelled load leaves cacheFileName and the current map unchanged.
                        broadcastCancelled(targetName);
                        loading = false;
                        loadingFileName = "";
                    }
                }
                else {

                    if ("com.mivorio.dev531164.app555919.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                        String targetName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FILENAME");

                        if ((null != targetName) && (targetName.equals(loadingFileName))) {

                            // A failed load also keeps the previous map and sends an ERROR
                            // broadcast with an empty FILE extra.
                            broadcastError();
                            loading = false;
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }
}
