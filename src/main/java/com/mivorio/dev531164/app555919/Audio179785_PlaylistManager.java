/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a broadcast. LOAD reads a stored playlist and rejects it if it is older than a
 * maximum age. EXPAND turns the cached playlist into a full one using four string-array resources.
 * SAVE writes the cached playlist to a file. A static cached playlist carries results between
 * these actions and out to other components. Each step writes a PlaylistStatus to
 * SharedPreferences so that other components can poll it through the static helpers. A CANCEL
 * intent is handled on the main thread and stops the worker's current loader or expander.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179785_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so the status must be set before either broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read by the worker; volatile makes the write visible
     * across the two threads, and it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the cached playlist outlives this service instance and is shared with callers of
     * getCachedPlaylist and setCachedPlaylist.
     */
    private static Playlist cachedPlaylist;

    public Audio179785_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio179785_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // CANCEL is handled here rather than in onHandleIntent because intents handled there
            // queue behind the running one; acting here stops a load or expansion that is already
            // in progress.
            if ("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Passing every intent on, CANCEL included, queues it for onHandleIntent, which does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); //24h default

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of the three cancellation signals wins over a result, so a playlist
                    // loaded just before a cancel is discarded and reported as CANCELLED_LOADING.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is filled before the broadcast goes out, so receivers
                                // can read it through getCachedPlaylist as soon as they get the
                                // intent.
                                cachedPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist with no cancellation means loadPlaylist already set
                            // STALE, NOT_FOUND or ERROR_LOADING, and that status travels in the
                            // extra.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND depends on an earlier LOAD or a setCachedPlaylist call having filled the
                // cache; with an empty cache the request ends as ERROR_EXPANDING with no ids.
                Playlist unexpandedPlaylist = cachedPlaylist;

                if (unexpandedPlaylist != null) {

                    String playlistId = unexpandedPlaylist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this test, because "".equals(null) is false, so
                    // save follows the flag alone; savePlaylist then rejects the null name and
                    // broadcasts ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // The new expander is published to the field before expansion starts,
                            // so a CANCEL arriving during expand can reach it.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (expander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);

                                Playlist.PlaylistExpander currentExpander = expander;
                                // The expander takes its id and title from its constructor; the
                                // remaining metadata is copied from the unexpanded playlist here,
                                // so the expanded result keeps it.
                                currentExpander.author = unexpandedPlaylist.author;
                                currentExpander.description = unexpandedPlaylist.description;
                                currentExpander.link = unexpandedPlaylist.link;
                                currentExpander.imageUrl = unexpandedPlaylist.imageUrl;

                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expansion cancelled after
                    // build still reports CANCELLED_EXPANDING and is neither cached nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            // Saving runs after the EXPANDED broadcast, so listeners see the
                            // expanded playlist before its SAVED or ERROR_SAVING broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = cachedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // A null cache or an empty or missing filename gives ERROR_SAVING and an error
                // broadcast, not a SAVED one.
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancelled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {

        // A loader is left alone while status is SAVING, so a save that is still running is not
        // marked cancelled when the service stops.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED; //Cancel loading if it hasn't completed
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // commit writes synchronously, so a status read through getStatus right after this call
        // already sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {

            // Only setStatus writes this key, always with an enum constant's name, so valueOf gets
            // a name it recognises.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {

            try {

                // The current time is taken before loading, so age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {

                    // Example: now is 1,000,000, the stored timestamp is 900,000 and maxAge is
                    // 86,400,000, so age is 100,000 and the playlist is FRESH; with a timestamp of
                    // 1,100,000 the age would be -100,000 and the playlist STALE.
                    long age = now - storage.timestamp;

                    // A negative age means the stored time lies in the future
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to be told
                // apart as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces any loader left in the field, so a later CANCEL or
            // onDestroy acts on this one.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the ERROR_SAVING fall-through below, which is reached on a
                // rejected argument or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179785.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status is read from the field, so each caller sets the matching error or cancelled
        // status just before calling this.
        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }
}
