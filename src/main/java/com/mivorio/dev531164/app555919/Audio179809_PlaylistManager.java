/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The working playlist is held in a static field shared with the rest of the process, and each
 * status change is mirrored into private SharedPreferences so other components can poll progress.
 * LOAD reads a file through a PlaylistLoader and keeps the playlist only if it is fresh enough.
 * EXPAND builds a new playlist from four string-array resources on top of the current one and can
 * then save it, while SAVE writes the current playlist. Outcomes go out as broadcasts, and CANCEL
 * is acted on in onStartCommand on the main thread.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179809_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it, so one CANCEL affects every later request this instance
     * handles.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value written by setStatus; broadcasts read it for their STATUS
     * extra, and onDestroy reads it to decide whether to spare the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so that a cancel arriving on the main thread sees the loader or expander the worker
     * thread most recently created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio179809_PlaylistManager() {
        super("Audio179809_PlaylistManager");
    }

    // Shared playlist
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives this service instance for as long as the process lives; it
     * is replaced only after a successful load or expansion.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when no STATUS key has been stored yet. The stored string is always a
     * PlaylistStatus name because setStatus writes newStatus.name().
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = Enum.valueOf(PlaylistStatus.class, pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Final states such as FRESH, STALE or ERROR_LOADING end a load, so this returns false once
     * loadPlaylist has finished.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // Cancellation is done by writing the loader's state field directly.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the current status is, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The status is kept in a SharedPreference object that clients can query; the
        // playlist itself is cached in a static variable.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Setup for call
                String filesystemFilename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filesystemFilename != null && !"".equals(filesystemFilename)) {
                    // Load playlist
                    Playlist loadedPlaylist = loadPlaylist(filesystemFilename, maxAge);
                    // Broadcast status
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result here covers the STALE, NOT_FOUND and ERROR_LOADING
                        // outcomes, so the not-loaded broadcast carries whichever status
                        // loadPlaylist set.
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update current playlist
                            setPlaylist(loadedPlaylist);
                            // Extras
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filesystemFilename);
                            // Broadcast playlist loaded
                            sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast playlist not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filesystemFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Any cancellation, whether of the service, the loader or the expander,
                        // discards the loaded result even if one was produced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filesystemFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filesystemFilename, null);
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist already held in the static field, so a LOAD or
                // earlier EXPAND must have succeeded first.
                setStatus(PlaylistStatus.EXPANDING);
                // Get instance of current playlist
                Playlist currentPlaylist = getPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // Get metadata arrays
                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    //  Options
                    String filesystemFilename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check; for example, with a null filename
                    // and SAVE_AFTER_EXPANDING true, the flag is true and savePlaylist later
                    // reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(filesystemFilename)
                            && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Expand playlist (try)
                    if (cancelled) {
                        // Checked before any resources are read, so a cancel that arrived earlier
                        // stops the work before an expander is created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander copies the id, title, description, author, image
                            // URL and link of the current playlist, so those carry over into the
                            // expanded one.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set up constraints
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.link = currentPlaylist.link;
                                // Expand
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Broadcast status
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is checked before the result, so a playlist built just
                        // before the cancel is dropped and the static playlist keeps its old
                        // value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the optional save; a save then moves the status
                        // on to SAVED or ERROR_SAVING, with a broadcast of its own.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update current playlist
                            setPlaylist(expandedPlaylist);
                            // Extras
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            // Broadcast playlist expanded
                            sendBroadcast(broadcastIntent);
                        }
                        // Save if requested
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filesystemFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or expanded yet, so the error carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.action.SAVE".equals(action)) {
                // Setting SAVING here, before savePlaylist runs, makes onDestroy leave the loader
                // alone from the start of the request.
                setStatus(PlaylistStatus.SAVING);
                // Get instance of current playlist & save
                savePlaylist(getPlaylist(), intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh; in every other case it returns null and leaves the
     * reason in the status.
     */
    private Playlist loadPlaylist(String filesystemFilename, long maxAge) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return loadedPlaylist;
        }

        try {
            // The start time is taken before loading, so a playlist's age is measured from when
            // the request began.
            long startTime = System.currentTimeMillis();
            loader.load(this, filesystemFilename);
            // A cancelled loader that has not failed leaves the status at LOADING; onHandleIntent
            // then turns this into CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // A negative age also counts as stale
                long delta = startTime - loader.timestamp;
                // A maxAge of zero or less turns the age check off. For example, with maxAge
                // 86400000 and a delta of 90000000, the playlist is STALE; a negative delta means
                // a timestamp later than the start time.
                if (maxAge > 0 && (delta < 0L || delta > maxAge)) {
                    // Stale playlist
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Fresh playlist
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get the separate NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filesystemFilename) {
        // Bad input is reported through the generic error broadcast rather than a saved broadcast.
        if (playlist == null || filesystemFilename == null || "".equals(filesystemFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filesystemFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field with one that wraps the playlist being saved, and it is
        // the loader that onDestroy spares while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filesystemFilename);
            // SAVED is set before the broadcast, so a receiver that calls getStatus already sees
            // it.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Extras
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filesystemFilename);
            // Broadcast playlist saved
            sendBroadcast(broadcastIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filesystemFilename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so that a broadcastError call right after this uses the new
        // status. commit() writes to storage synchronously before returning, so the stored value
        // is in place before any broadcast that follows.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Takes its STATUS extra from the status field, so callers must call setStatus before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Error status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status name
        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        // Extras
        if (fileName != null) {
            // The filename and playlist ID extras are added only when they are non-null, so
            // receivers must allow for either one being absent.
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, not in the worker queue, so CANCEL
        // reaches a load or expansion that is already running instead of waiting behind it.
        if (intent != null) {
            if ("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                // Loader-cancellation
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                // Expander-cancellation
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
