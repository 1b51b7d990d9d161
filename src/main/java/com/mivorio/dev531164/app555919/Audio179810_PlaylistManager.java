/*
 * Runs as a background IntentService that loads, expands and saves one shared playlist, handling
 * queued intents one at a time on its worker thread. Each action first records a status through
 * setStatus, which also writes it to SharedPreferences, so the static getStatus and
 * isExpanding-style helpers can report progress from any context. Results go out as broadcasts
 * carrying filename, playlist id or status extras. A loaded or expanded playlist is kept in the
 * static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND stored. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander and stops the service.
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

public class Audio179810_PlaylistManager extends IntentService {

    /**
     * These four actions are the only ones onHandleIntent branches on; an intent with any other
     * action does nothing.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.action.SAVE";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read as a long by the LOAD branch; zero or a negative value makes loadPlaylist accept a
     * saved file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * ERROR broadcasts always carry EXTRA_STATUS and add the filename or playlist id only when one
     * is known.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The status is persisted in this preferences file under a single key as the enum constant's
     * name, which lets getStatus rebuild it with valueOf.
     */
    private static final String STATUS_PREFS_NAME =
            "com.mivorio.dev531164.app555919.Audio179810.PlaylistManager";
    private static final String STATUS_PREFS_STATUS_KEY = "STATUS";

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are declared volatile because they are used from a different thread when canceling.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * Replaced by each EXPAND intent; onStartCommand and onDestroy cancel whichever expander this
     * currently holds.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name, so they report whatever was set just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This field is declared volatile because it is set from the main thread when cancelling
     * and read in the IntentService worker thread.
     */
    private volatile boolean cancelled = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio179810_PlaylistManager() {
        super("Audio179810_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the playlist from the given file; returns null if it is missing, stale or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null unless the file loads, is not cancelled and passes the age check.
        Playlist loaded = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            if (playlistLoader != null) {
                // The time is taken before loading, so age is measured from the start of the load
                // against the timestamp stored in the file.
                long loadedOn = System.currentTimeMillis();
                playlistLoader.load(Audio179810_PlaylistManager.this, filename);
                // A cancelled load leaves the status at its previous value, a failed one sets
                // ERROR_LOADING; both return null.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Example: loadedOn 1,000,000 and a stored timestamp of 990,000 give an age of
                    // 10,000 ms, accepted under the one-day default of 86,400,000; a timestamp
                    // later than loadedOn gives a negative age and counts as stale.
                    long ageMilliSecs = (loadedOn - playlistLoader.timestamp);
                    if (maxAgeMilliSecs <= 0 ||
                            ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
                        loaded = playlistLoader.getPlaylist(Audio179810_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file leaves loaded null, so the caller sends PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to be reported as NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see the last state written. It returns UNKNOWN when nothing has been stored yet, while a
     * stored string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) &&
                (prefs.contains(STATUS_PREFS_STATUS_KEY))) {
            String savedStatus = prefs.getString(STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    /**
     * The field is static, so the playlist outlives each service instance and is shared by every
     * caller in the process.
     */
    static void setCurrentPlaylist(Playlist loaded) {
        currentPlaylist = loaded;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success the method returns before the error lines, so those run only on bad
     * input or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
                (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a fresh loader for writing and replaces playlistLoader;
            // onDestroy leaves this loader alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                bIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first so broadcasts sent afterwards see the new value. commit writes the
     * preference synchronously, so a getStatus call made after this returns reads the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status before calling, since EXTRA_STATUS is taken from the current
     * field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bIntent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks read the persisted status, so they reflect the last write even from a different
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is not marked cancelled while the status is SAVING, so a save under way is not
     * flagged; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                    (playlistLoader.isPending() ||
                            playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any validation, so isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                /* Defaults to one day. */
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist loaded = null;
                // A null or empty filename fails at once with ERROR_LOADING and never touches the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any of three signals, the flag set by CANCEL or a cancelled loader or expander,
                // turns the outcome into CANCELLED_LOADING even if a playlist was loaded.
                if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (loaded != null) {
                        if (loaded != null) {
                            /* Send out a broadcast too. */
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(loaded);
                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null; EXTRA_STATUS then holds the
                        // status it set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or EXPAND; with none,
                // the outer else reports ERROR_EXPANDING.
                Playlist playlistToExpand = getCurrentPlaylist();
                String playlistIdToExpand = null;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    playlistIdToExpand = playlistToExpand.id;
                    // Each resource id defaults to 0 when the extra is absent, and 0 is not a
                    // valid resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameAfterExpanding =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty; a null
                    // filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding =
                            (!"".equals(filenameAfterExpanding) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    /* Check the cancel status right before starting the expansion. */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id and title, and the lines
                            // below copy author, description, link and image URL across before
                            // expanding.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = expander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                    /* Check whether the expansion was cancelled. */
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            /* Send out a broadcast too. */
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            sendBroadcast(bIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameAfterExpanding);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                } else {
                    // playlistIdToExpand is still null on this path, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filenameToSaveUnder =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none has been loaded, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(getCurrentPlaylist(), filenameToSaveUnder);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Ignore here. Handled in onStartCommand(). */
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * at once instead of waiting behind the job the worker is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* Check scheduling of the cancel by setting cancelled flag. */
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader's state field is set directly, while the expander is cancelled
                    // through its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                /* Ensure that if the service is running it will stop. */
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
