/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, keeping the
 * result in a static current playlist that other code can read or replace through the static
 * accessors. onHandleIntent picks a path by intent action. Each path records its progress as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so other components
 * can poll it through the static status checks. Each path reports its outcome with a broadcast
 * that carries the filename, the playlist id or the status name. A cancel request is acted on in
 * onStartCommand, where it sets a flag and cancels the active loader or expander. An expand can be
 * followed by a save of the expanded playlist in the same step.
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
public class Audio179784_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and thread. It is set after a successful load or expand and by
     * setCurrentPlaylist, and save and expand requests read it. It is not persisted, so it starts
     * as null again in a new process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy, running on the main thread, cancel whichever
     * loader or expander the worker thread created last.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel request and never cleared here, so it holds for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status written by setStatus. Broadcasts take their status name
     * from here, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

    /**
     * Every broadcast carries CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME and EXPANDED
     * carries EXTRA_PLAYLIST_ID. NOT_LOADED and ERROR carry EXTRA_STATUS, plus whichever of
     * filename or playlist id is known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds for a load. It defaults to one day when absent, and
     * zero or less turns the age check off.
     */
    static final String EXTRA_MAX_AGE = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Array resource ids for an expand request, read with getStringArray. Each id is 0 when its
     * extra is absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179784.PlaylistManager.action.CANCEL";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is computed in int arithmetic and fits, because it
     * is well below Integer.MAX_VALUE (about 2.1 billion).
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * The name is passed to IntentService, which uses it for the worker thread.
     */
    public Audio179784_PlaylistManager() {
        super("Audio179784_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper method. Implements ACTION_LOAD.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a file timestamp later than this moment
                // gives a negative age and counts as stale.
                final long now = System.currentTimeMillis();
                loader.load(Audio179784_PlaylistManager.this, filename);
                // A load that returns without an exception may still have been cancelled or have
                // failed; the age is checked only when neither is true.
                boolean isLoaded = !loader.isCancelled() && !loader.hasFailed();
                if (isLoaded) {
                    final long playlistAge = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age of 90,000,000 exceeds maxAge, so the playlist is dropped as STALE.
                    // With maxAge 0, any age is accepted.
                    if (maxAge>0 && (playlistAge<0 || playlistAge>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        // Null for stale, not-found, failed and cancelled loads; the status field tells these
        // cases apart.
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call made by any instance of
     * this service. It returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name, and setStatus only ever stores name() values.
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;        
    }

    /**
     * Replaces the playlist that later ACTION_SAVE and ACTION_EXPAND requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Helper method. Implements ACTION_SAVE.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and goes straight to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy can see it; there, a SAVING status keeps the
            // save from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio179784_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        // Checks the field instead of a local result, so the bad-argument branch and the
        // IOException branch both end in a single error broadcast.
        if (PlaylistStatus.ERROR_SAVING.equals(status)) {
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then persists the enum name with commit, which writes synchronously,
     * so a getStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whichever status was set last, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * These checks use the persisted status, so any context can call them without a reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING.equals(getStatus(ctx));
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone. A pending or running load is marked cancelled by
        // setting its state directly.
        if (!PlaylistStatus.SAVING.equals(status)) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to a single worker thread one at a time, so requests are
        // handled in arrival order and never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies when the extra is missing.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. The cancel flag, a cancelled
                    // loader, or a cancelled expander left over from an earlier expand each
                    // outrank a loaded playlist.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers that
                            // call getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for stale, not-found and failed loads; EXTRA_STATUS lets
                        // receivers tell them apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Uses the playlist left by an earlier load, expand or setCurrentPlaylist. Without
                // one, the request ends with ERROR_EXPANDING and no id.
                final Playlist incompletePlaylist = currentPlaylist;
                String playlistId = null;
                if (incompletePlaylist != null) {
                    playlistId = incompletePlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a later save with a null name is turned
                    // away inside savePlaylist, which broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel received before this point ends the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else if (incompletePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the incomplete playlist's id and title and
                            // copies its other header fields, then expand adds entries from the
                            // four string arrays.
                            expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
                            if (expander != null) {
                                final String[] uris = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = incompletePlaylist.description;
                                expander.imageUrl = incompletePlaylist.imageUrl;
                                expander.author = incompletePlaylist.author;
                                expander.link = incompletePlaylist.link;

                                expandedPlaylist = expander.expand(uris, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand shows up only through the expander's own
                    // flag, because the cancelled field was checked before expanding began.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker step, after the expanded broadcast, so
                        // the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when the request reaches the worker, not the
                // one current when the request was sent.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel takes
            // effect at once instead of waiting behind queued requests.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // then does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
