/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, reporting each
 * outcome as a broadcast and storing progress as a status name in shared preferences that the
 * static helpers read back. A cancel intent is handled at once in onStartCommand on the calling
 * thread: it sets a flag and cancels the active loader or expander. The load, expand and save
 * actions wait in onHandleIntent's queue. The static currentPlaylist is the shared state: a
 * successful load or expand replaces it, and expand and save read it, so they only produce a
 * result once a load or setCurrentPlaylist has filled it. Expand can go straight on to save when a
 * non-empty filename and the save flag are supplied.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio179796_PlaylistManager extends IntentService {
    
    /**
     * Reads the playlist file named by EXTRA_FILENAME, accepting it only if it is no older than
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.action.LOAD";

    /**
     * Builds an expanded playlist from the current playlist plus four string-array resources whose
     * ids arrive in the *_RES_ID extras.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand rather than in the queue, so it can interrupt work that is
     * already running.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action: a playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: a playlist has been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: a playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: loading, expanding or saving a playlist failed or was cancelled
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.ERROR";

    /**
     * Holds the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell a
     * stale file from a missing one.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";

    /**
     * Each resource id extra defaults to 0 when absent, and that value is passed unchanged to
     * getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Defaults to ONE_DAY; a value of zero or less turns off the age check in loadPlaylistFile.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is kept under this preference file and key so that any component can read it with
     * a ContextWrapper.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    /**
     * 1000*60*60*24 = 86,400,000 ms, which still fits in int arithmetic before it is widened to
     * long.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Static, so the playlist outlives a service instance; expand and save start from this value.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; volatile because onStartCommand and onDestroy
     * run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel and never cleared in this class, so it also affects any intents this
     * instance handles afterwards.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save; each call replaces it, and cancel and onDestroy
     * act on whichever one is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than an instance field, so they work without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio179796_PlaylistManager() {
        // The name given to super is used for the worker thread.
        super("Audio179796_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save in progress is not cut off;
        // otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel must act here because onHandleIntent is still busy with the current intent
            // and would only reach the cancel after that intent finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is passed on and queued; onHandleIntent ignores a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra gives ONE_DAY, so by default a playlist saved more than 24 hours
                // ago counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                // A missing or empty filename fails before any loader is created, and the error
                // broadcast carries that filename (possibly null).
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // Any of three cancel signals (the flag, a cancelled loader or a cancelled
                    // expander) yields CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(result);
                            }
                        } else {
                            // When the result is null and there was no cancel, loadPlaylistFile
                            // has set STALE, NOT_FOUND or ERROR_LOADING, and that status name is
                            // sent with the broadcast.
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Takes a local copy so the whole expansion works on one instance even if
                // setCurrentPlaylist is called meanwhile.
                Playlist base = currentPlaylist;
                String id = null;
                if (base != null) {
                    id = base.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save needs both the flag and a filename that is not empty; a null
                    // filename passes this test and is then rejected in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only the flag is checked before the work begins; a cancel that arrives
                    // during expand is caught afterwards through the expander's own state.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
                        Resources resources = null;
                        if (base != null) {
                            resources = getResources();
                            if (base != null && resources != null) {
                                // The expander starts from the base id and title, copies the
                                // remaining metadata and then takes the four arrays; each resource
                                // id must name a string-array resource.
                                playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = base.description;
                                    playlistExpander.link = base.link;
                                    playlistExpander.author = base.author;
                                    playlistExpander.imageUrl = base.imageUrl;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked before expandedPlaylist because a cancel from onStartCommand can land
                    // while tracks are being added.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(result);
                        }
                        // The save runs after the expanded broadcast and uses the new playlist, so
                        // receivers get EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handle cancel in onStartCommand only, because onHandleIntent() deals with each intent serially
            }
        }
    }

    private Playlist loadPlaylistFile(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the file's age is measured from the moment the
                // request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, so the status is STALE and null is returned; a negative age from
                    // a future timestamp is also stale.
                    long age = now - playlistLoader.timestamp;
                    // a non-positive maxAge disables the staleness check
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Only the success path returns early; a null playlist, a null or empty filename, or an
        // IOException all fall through to ERROR_SAVING.
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The new loader wraps the playlist and replaces the field; while status is
                // SAVING, onDestroy does not cancel it.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_SAVED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before the preference write because broadcastError reads the field to
     * fill EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so readStatus called elsewhere sees the new value
                // before any broadcast that this thread sends afterwards.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the failure status first; the filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(result);
    }

}
