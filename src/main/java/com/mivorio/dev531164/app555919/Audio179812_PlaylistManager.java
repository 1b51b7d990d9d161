/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread. It
 * records each step as a PlaylistStatus in a volatile field and in shared preferences, so other
 * components can query progress through the static helpers. onHandleIntent dispatches by action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a playlist from
 * four string-array resources, and SAVE writes the current playlist. Results are announced by
 * broadcasts carrying the file name, playlist id or status name, and a loaded or expanded playlist
 * is kept in a static field shared with the package. CANCEL is intercepted in onStartCommand on
 * the main thread so it can reach work running on the worker.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev531164.app555919.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179812_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.action.CANCEL";

    private static final String INTENT_PREFIX = "com.mivorio.dev531164.app555919.";

    public static final String EXTRA_FILENAME = INTENT_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = INTENT_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by the worker thread and read or changed by onStartCommand and onDestroy on the main
     * thread, hence volatile; holds the loader from the latest load or save.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand; nothing here resets it, so it stays set for the rest
     * of this service instance and later LOAD or EXPAND intents report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read this field rather than
     * the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev531164.app555919.Audio179812.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives a single service instance within the process; replaced by a
     * successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio179812_PlaylistManager() {
        super("Audio179812_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio179812_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh;
     * otherwise returns null with the status already set. With the default maxAge of 86,400,000
     * ms, a file stamped 2 hours ago (age 7,200,000) is FRESH, one stamped 25 hours ago is STALE,
     * and a timestamp in the future gives a negative age and is also STALE. A maxAge of zero or
     * less skips the age check.
     */
    private Playlist loadPlaylist(final String file, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistFile = new PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before loading so the time spent reading the file does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, file);
                // A cancelled load that has not failed sets no status here, leaving LOADING; the
                // caller detects the cancellation itself.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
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
     * Reads the persisted status, so it answers from any context even when the service is not
     * running; returns UNKNOWN when no status has been stored. A stored string that matches no
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field first, then persists with commit, which writes synchronously, so getStatus
     * callers see the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops a loader or expander that is still running or pending; a loader is left alone while
     * the status is SAVING so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending()) playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the current status field, so callers set the status before calling; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String file, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) intent.putExtra(EXTRA_FILENAME, file);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (file != null && !"".equals(file)) {
                    final Playlist playlist = loadPlaylist(file, maxAge);
                    // Cancellation can come from the flag, the loader, or an expander left over
                    // from an earlier EXPAND; any of them turns the result into CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending so receivers that call getCurrentPlaylist
                                // on the broadcast already see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, file);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why nothing was loaded, for example STALE or
                            // NOT_FOUND as set in loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, file);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                String[] expandedFiles = null;
                String[] expandedTitles = null;
                String[] expandedDescriptions = null;
                String[] expandedTrackTypes = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String file = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // An empty file name turns saving off; a null name keeps whatever the extra
                    // says, and savePlaylist then reports ERROR_SAVING for the null name.
                    if ("".equals(file)) saveAfterExpanding = false;
                    else saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before this point stops the expansion and is reported
                    // here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                expandedFiles = resources.getStringArray(filesResId);
                                expandedTitles = resources.getStringArray(titlesResId);
                                expandedDescriptions = resources.getStringArray(descriptionsResId);
                                expandedTrackTypes = resources.getStringArray(trackTypesResId);
                                // The source playlist's metadata is copied onto the expander
                                // before the expanded playlist is built.
                                final PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.folder = playlist.folder;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander
                                        .expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }
                    // Checking this first keeps an already reported pre-expansion cancellation
                    // from being broadcast a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation before expanding has already been reported.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers and a following SAVE work
                            // with the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the EXPANDED broadcast, so the
                            // status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, file);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with no current playlist fails without a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; the guard failure path overwrites it
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null file name or an empty file name all report ERROR_SAVING. Otherwise a
     * new loader wrapping the playlist replaces playlistFile, so onDestroy leaves it alone while
     * the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, file);

                    // Reached only when save returns without an IOException; the SAVED broadcast
                    // carries the file name.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, file);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
                }
            }
        }
    }
}
