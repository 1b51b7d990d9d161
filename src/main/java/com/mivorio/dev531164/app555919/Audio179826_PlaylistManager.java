/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, keeping
 * the result in a static field that other components read through getLoadedPlaylist. Each LOAD,
 * EXPAND or SAVE intent moves a status through setStatus, which stores it both in a field and in
 * private SharedPreferences, so the static isXxx queries can read progress from any context.
 * Results go out as broadcasts that carry the filename or playlist id. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, so it can flag the running loader or expander
 * while onHandleIntent is still busy.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179826_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the status, shared between the running service and the
     * static query methods.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179826.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared by all callers; LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * change its state on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander = null;

    /** True if load/expand operation has been cancelled. */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status set; broadcastError and broadcastPlaylistNotLoaded send
     * its name as an extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null unless the file loads and is young enough. Status is set to FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, and left as it was if the loader reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The file's age is measured from the time just before the load starts. A maxAgeMillis of
        // zero or less turns the age check off; for example, with the default of 86400000 a file
        // stamped 90000000 ms earlier is STALE and gives null. A timestamp later than now makes
        // the age negative, which is also STALE. If the loader was cancelled without failing, no
        // status is set here, so it stays LOADING until onHandleIntent handles the cancellation.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The playlist and a non-empty filename are required, otherwise the result is ERROR_SAVING
     * plus an error broadcast. On success the status becomes SAVED and a PLAYLIST_SAVED broadcast
     * carries the filename; an IOException gives ERROR_SAVING and an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast Playlist Saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then writes the preferences with commit(), which writes
     * synchronously, so a following getStatus call from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These three helpers all read the persisted status, so they reflect the last setStatus call
     * by any instance, not only the running one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio179826_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio179826_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled when the service is destroyed,
        // unless the status is SAVING, which leaves a save in progress alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the work that
        // is already running. The intent is still passed to super, so it also arrives later at
        // onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never cleared, so any later LOAD or EXPAND handled by this same
                // instance is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Just cancel any outstanding operations and stop the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; passing zero or less disables the
                // age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flagged by the service flag, the loader or the expander takes
                    // precedence over any result, so a playlist that loaded fully is thrown away
                    // and reported as CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // The load has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Filename not supplied
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expands the playlist that LOAD left in the static field; if that field is null,
                // nothing is built and the request ends in ERROR_EXPANDING.
                Playlist compactPlaylist = loadedPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                String saveFilename = null;
                if (compactPlaylist != null) {
                    playlistId = compactPlaylist.id;

                    final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    saveFilename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, which passes the empty-string check;
                    // savePlaylist then rejects it with ERROR_SAVING after the expand has already
                    // been broadcast.
                    saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                        return;
                    } else if (compactPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Copies the compact playlist's id, title and metadata into a new
                            // expander, then feeds it four parallel string arrays taken from the
                            // resource ids in the intent.
                            expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
                            if (expander != null) {
                                String[] filePaths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);

                                expander.description = compactPlaylist.description;
                                expander.link = compactPlaylist.link;
                                expander.author = compactPlaylist.author;
                                expander.imageUrl = compactPlaylist.imageUrl;

                                playlist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expander gives
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if (compactPlaylist != null && expander != null && expander.isCancelled()) {
                    // The expand has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is broadcast before the optional save, and
                    // broadcastPlaylistExpanded replaces the static playlist with the expanded
                    // one, which is what gets saved.
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    // Resources not available, or file paths not specified or playlist null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static field holds; a null playlist or missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.action.CANCEL".equals(action)) {
                // NB: Already handled in onStartCommand() - nothing needed here.
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so a receiver that calls getLoadedPlaylist
            // on PLAYLIST_LOADED gets the new playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending for the same reason as in broadcastPlaylistLoaded; receivers get
            // only the id and read the playlist from the static field.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(broadcast);
        }
    }

    /**
     * Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so a
     * receiver can tell why no playlist is available.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev531164.app555919.Audio179826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

}
