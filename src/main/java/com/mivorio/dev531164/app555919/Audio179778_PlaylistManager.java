/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each outcome is reported
 * by broadcast, and progress is mirrored as a PlaylistStatus name in private SharedPreferences,
 * where other components can poll it through the static readStatus helpers. A load reads a file
 * through Playlist.PlaylistLoader and keeps the result only when its saved timestamp is within a
 * maximum age. An expand fills the shared static currentPlaylist shell from four string-array
 * resources, and a save writes a playlist to a file. Cancel requests arrive on the main thread
 * through onStartCommand and set flags that the worker checks after its blocking calls.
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

import static com.mivorio.dev531164.app555919.PlaylistStatus.*;

public class Audio179778_PlaylistManager extends IntentService {
    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on immediately in
     * onStartCommand; it is still queued, but onHandleIntent matches no branch for it.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared across service instances and with callers through getCurrentPlaylist and
     * setCurrentPlaylist. This class replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by updateStatus; broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so cancel and onDestroy can reach the work in progress. Each load or save
     * replaces playlistFile with a new loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;

    public Audio179778_PlaylistManager() {
        super("Audio179778_PlaylistManager");
    }

    /**
     * Reads the preferences file that updateStatus writes. A missing key gives UNKNOWN; a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final SharedPreferences playlistPrefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179778.PlaylistManager", Context.MODE_PRIVATE);
        return (playlistPrefs != null && playlistPrefs.contains("STATUS"))
                ? PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled only when the status is not SAVING, so a write
        // that has started is left to finish.
        if (status != SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 equals 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);       // defaults to one day
                // A null or empty filename fails at once, with no loader created.
                if (filename == null || "".equals(filename)) {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is discarded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent notification = new Intent();
                            notification.setAction("com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only here; the status stays as
                            // loadPlaylist left it, FRESH.
                            currentPlaylist = playlist;
                            notification.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notification);
                        }
                    } else {
                        // No playlist and no cancel: the status sent is whatever loadPlaylist set,
                        // such as STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent notification = new Intent();
                        notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        notification.putExtra(EXTRA_STATUS, status.name());
                        notification.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notification);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(EXPANDING);
                // Snapshots the shared playlist so a concurrent setCurrentPlaylist cannot change
                // the shell mid-expansion.
                final Playlist shell = currentPlaylist;
                Playlist playlist = null;
                if (shell != null) {
                    final String shellId = shell.id;
                    // Each id defaults to 0, so callers must supply all four resource ids for
                    // getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);      // only used if we're going to also save the new playlist
                    // A null filename passes this test. If the flag is set, savePlaylist is still
                    // called, rejects the null, and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        updateStatus(CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, shell.id);
                        return;
                    } else if (shell != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives the shell's id and title; description, link,
                            // author and imageUrl are copied onto it below.
                            expander = new Playlist.PlaylistExpander(shell.id, shell.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = shell.description;
                                expander.link = shell.link;
                                expander.author = shell.author;
                                expander.imageUrl = shell.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancelled expander wins over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, shellId);
                    } else if (playlist != null) {
                        updateStatus(EXPANDED);
                        if (playlist != null) {
                            final Intent notification = new Intent();
                            notification.setAction("com.mivorio.dev531164.app555919.Audio179778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(notification);
                        }
                        // Saves the expanded playlist rather than the shell. The status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(ERROR_EXPANDING);
                        broadcastError(null, shellId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the write, so an onDestroy during the save leaves the
                // loader alone.
                updateStatus(SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns null unless the file loads and is fresh enough. The current time is taken before
     * load, so load duration does not count toward age. Example: with a max age of 86,400,000 and
     * a file saved 90,000,000 ms ago, the age exceeds the limit and the status becomes STALE. A
     * timestamp in the future gives a negative age, which is also STALE. A max age of zero or less
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long saved = playlistFile.timestamp;
                    final long age = now - saved;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistFile.getPlaylist(this);
                        updateStatus(FRESH);
                    } else {
                        updateStatus(STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    updateStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any null playlist, null or empty filename, or IOException leaves broadcastSuccess false.
     * That path ends with ERROR_SAVING and an error broadcast carrying the filename when it is
     * non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean broadcastSuccess = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {

                try {
                    playlistFile.save(this, filename);
                    updateStatus(SAVED);
                    broadcastSuccess = true;
                    final Intent notification = new Intent();
                    notification.setAction(BROADCAST_PLAYLIST_SAVED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notification);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastSuccess = false;
                }
            }
        }
        if (!broadcastSuccess) {
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously. The new status is therefore on disk before the
     * broadcast that follows it, so receivers calling readStatus see it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179778.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            final SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
            if (playlistEditor != null) {
                playlistEditor.putString("STATUS", newStatus.name());
                playlistEditor.commit();
            }
        }
    }

    /**
     * Reports the status field, so callers run updateStatus first. Every call site in this class
     * does. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String shellId) {
        final Intent notification = new Intent();
        notification.setAction(BROADCAST_PLAYLIST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (shellId != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, shellId);
        }
        sendBroadcast(notification);
    }

}
