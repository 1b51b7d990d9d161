/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through broadcasts that carry filename, playlist id or status
 * extras. The playlist being worked on lives in a static field shared across calls: a successful
 * load stores its result there, an expand reads it and replaces it with the expanded copy, and a
 * save writes it out. Each stage records its progress as a PlaylistStatus, both in a volatile
 * field and in private shared preferences, so the static status helpers can query it from any
 * context. Cancel intents are intercepted in onStartCommand, which flags the service and marks any
 * running loader or expander cancelled so the worker sees it.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179864_PlaylistManager extends IntentService {
    public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; this is the default maximum age for a load, so a load
     * request without an age extra rejects a stored playlist older than one day.
     */
    public static final int MILLISECS_IN_DAY = 86400000;

    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager.action.SAVE";
    private static final String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179864.PlaylistManager";

    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Shared by every instance and caller. It is set by a successful load or expand, or by
     * setCurrentPlaylist, and read by expand and save; it stays null until one of those setters
     * runs.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * Reads the last status that setStatus persisted, and returns UNKNOWN when the key was never
     * written, so it works even when no service instance exists.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both load and save queries because an expand may go on to save
     * its result.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets a caller supply the playlist that a later expand or save will use, without loading it
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Set only by a cancel intent in onStartCommand and never cleared within this instance;
     * volatile because the main thread writes it and the worker thread reads it.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the expander of the current expand so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Replaced by every load and save, so it always refers to the most recent loader that a cancel
     * should target.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Mirrors the persisted status; error and not-loaded broadcasts read it to tell receivers
     * which state the work ended in.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio179864_PlaylistManager() {
        super("Audio179864_PlaylistManager");
    }

    /**
     * Adds the filename and id extras only when they are non-null, so receivers must treat a
     * missing extra as unknown.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the read succeeds and, for a positive age limit, the stored
     * timestamp is recent enough; otherwise it returns null with the status explaining why.
     * Example: limit 86,400,000 and now minus timestamp 90,000,000 gives STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read returns null without setting a status, so the status stays
                // whatever the caller set; a failed read returns null as ERROR_LOADING.
                if ((playlistStore.isCancelled()) || (playlistStore.hasFailed())) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = (now - playlistStore.timestamp);
                // A negative age means the stored timestamp lies in the future.
                if (maxAgeMillisecs > 0) {
                    if ((age > maxAgeMillisecs) || (age < 0)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED and broadcasts the filename; a null playlist, a null or empty filename,
     * or an IOException all fall through to the single ERROR_SAVING status and error broadcast at
     * the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Storing the save loader here lets onDestroy see it; because the status is SAVING
                // at that point, onDestroy leaves this loader running.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent);
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus from another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running or pending loader is marked cancelled unless a save is under way, which lets saves
     * finish; an active expander is cancelled in every case.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && ((playlistStore.isRunning())
                    || (playlistStore.isPending()))) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && ((playlistExpander.isRunning())
                || (playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        String filename;
        int filesResId;
        String[] files;
        String[] titles;
        String[] descriptions;
        long maxAgeMillisecs;
        Resources resources;
        Playlist playlist;
        Playlist expanded;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so status queries report the
            // request at once; a missing or empty filename then becomes ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancel signal, whether the service flag, a cancelled loader or a cancelled
            // expander, discards the result and ends in CANCELLED_LOADING with an error broadcast,
            // even when a playlist was read.
            if ((!cancelRequested) && (((playlistStore == null) || (!playlistStore
                    .isCancelled()))) && (((playlistExpander == null) || (!playlistExpander
                    .isCancelled())))) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        sCurrentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                    return;
                }
            }
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static playlist, so a load or setCurrentPlaylist must come
            // first; without one the request ends in ERROR_EXPANDING with no id.
            playlist = sCurrentPlaylist;
            if (playlist != null) {
                String id = playlist.id;
                // Each resource id extra defaults to 0 when absent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveAsFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty; a null filename
                // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveAsFile) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point ends the request before any resources
                // are read.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            files = resources
                                    .getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // Copies the source playlist's metadata onto the expander so the built
                            // playlist keeps it; the four arrays read above are handed to expand
                            // together.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expanded = expander.expand(files,
                                    titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Checked after expand because onStartCommand may cancel the expander while it
                // runs; a cancelled result is dropped and never becomes the current playlist.
                if ((playlistExpander != null) && (playlistExpander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast, and
                        // any save that follows writes this expanded copy.
                        sCurrentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, saveAsFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; when none is set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sCurrentPlaylist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
            return;
        } else {
            return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a cancel reaches work
     * already in progress instead of waiting behind it. The cancel intent is still passed on and
     * later ignored by onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the latest playlist set by a load, an expand or setCurrentPlaylist, or null when
     * none has been set.
     */
    static Playlist getCurrentPlaylist() {
        return (sCurrentPlaylist);
    }

}
