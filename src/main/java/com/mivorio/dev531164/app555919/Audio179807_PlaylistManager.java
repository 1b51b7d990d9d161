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
public class Audio179807_PlaylistManager extends IntentService {

    /** Intent filter action constants */
    private static final String ACTION_LOAD =    "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =  "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =    "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =  "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.action.CANCEL";

    /** Broadcast action constants */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =     "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =      "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =   "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =               "com.mivorio.dev531164.app555919.Audio179807.PlaylistManager.broadcast.ERROR";

    /**
     * Check whether a playlist is currently expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status lives in shared preferences rather than in a field, so these static checks
        // see the state written by the running service instance from any component.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether a playlist is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Read once so both comparisons test the same value even if the service writes a new
        // status in between.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check whether a playlist is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Extra constants for PlaylistManager intents */

    // Filename to use for loading or saving a playlist
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";

    // Maximum number of milliseconds since creation before expiring a playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // File data resource to use for expanding a playlist
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";

    // Title data resource to use for expanding a playlist
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";

    // Description data resource to use for expanding a playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Track type data resource to use for expanding a playlist
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Whether to automatically save the playlist when the expand completes
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent extra parameter name: Playlist ID
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";

    // Intent extra parameter name: Status name
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";

    // The currently loaded playlist
    private static Playlist currentPlaylist = null;

    /**
     * Get the current playlist loaded by the playlist manager
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name is passed to the superclass, which uses it for its worker thread.
     */
    public Audio179807_PlaylistManager() {
        super("Audio179807_PlaylistManager");        
    }

    // Loader for loading the playlist file from internal storage
    private volatile Playlist.PlaylistLoader playlistFile;

    // Expander for expanding the playlist
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Whether the current playlist processing task has been cancelled
    private volatile boolean cancelled = false;

    // The status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set the current playlist
     *
     * @param newCurrentPlaylist playlist to make the current playlist
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();		// This call is needed
    }

    /**
     * Runs on the main thread while onHandleIntent may still be working on the worker thread, so
     * work is stopped only by flags that the loader and expander check.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading or expansion that is still in progress
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                // Mark the loader as cancelled directly
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled only while it is expanding or building. A finished expander is
        // left untouched.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load a playlist from a file in internal storage
     *
     * @param playlistFilename the filename to load
     * @param maxAge the maximum age in milliseconds allowed for a valid playlist
     * @return the loaded playlist or null if the load failed
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        // Stays null on cancellation, failure, a stale file or a missing file. The status set here
        // tells those cases apart.
        Playlist result = null;

        // Create the loader that will perform the actual loading
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Get the time now, before loading
                long loadEnd;
                // Sampled before the load, so the age covers the file's creation up to the start
                // of the read.
                long loadStart = System.currentTimeMillis();

                // Perform the actual load
                playlistFile.load(this, playlistFilename);

                // Skip the playlist if the load was cancelled or failed
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Age of the loaded playlist
                    loadEnd = loadStart - playlistFile.timestamp;

                    // Do this conditional on the caller requested it. Otherwise,
                    // the client can request all playlists regardless of age
                    if (maxAge > 0 && (loadEnd < 0 || loadEnd > maxAge)) {
                        // The age is loadStart minus creationTime. With maxAge 86400000 and a file
                        // created 90000000 ms earlier, the age is over the limit, so the playlist
                        // is dropped as STALE. A negative age means the creation time is in the
                        // future, and that is also STALE. A maxAge of zero or less skips the age
                        // check.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is only reported through the status. The caller then sends the
                // NOT_LOADED broadcast with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save the given playlist in internal storage
     *
     * @param playlist the playlist to save
     * @param filename the name of the file to save the playlist in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all fall through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the specified playlist
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel or onDestroy acts on this saver, not
            // on an earlier loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // The early return keeps a successful save from also reaching the error broadcast
                // below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments and for an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the current playlist status
     *
     * @param status the current playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is kept for this instance's own checks and broadcasts. The preference is
        // written for static readers.
        this.status = status;
        // The preferences name must match the one in readStatus, or the static checks will always
        // see UNKNOWN.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179807.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Retrieve the current playlist status
     *
     * @return the current status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179807.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming
                // a constant breaks statuses already saved.
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The error broadcast always carries the current status name, so receivers can tell which step
     * failed. The filename and ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread. A cancel
     * queued for onHandleIntent would wait behind the running work, so it takes effect here at
     * once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is a cancel request,
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set the cancellation flag, "interrupt" whatever is running,
            cancelled = true;
            // The cancelled state is set directly on the loader so a load in progress sees it and
            // stops.
            if (playlistFile != null) {
                // Mark the loader as cancelled directly
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // and then stop the service
            stopSelf();
        }
        // The superclass still queues the intent, so a cancel intent also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding is
                // true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If no value is given, the maximum age defaults to 86400000 ms, which is 24
                // hours. Passing zero or a negative value accepts a playlist of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    // No file to load was specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    // Load the specified playlist
                    playlist = loadPlaylist(playlistFilename, maxAge);

                    // If either the playlist loading or expansion was cancelled,
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancellation overrides any result, even a playlist that was loaded, so
                        // the current playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        // Save the playlist in the current object
                        setCurrentPlaylist(playlist);
                        // Broadcast that the playlist was loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Covers stale, missing and failed loads. The status extra says which one
                        // happened.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(broadcastIntent);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the current playlist is checked, so it holds even when
                // expansion is about to fail.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Get the ID of the playlist
                    String playlistId = playlist.id;

                    // Get the resource IDs of the playlist's expanded data
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so savePlaylist is still called and then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));

                    // A cancel that arrived before expansion started ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        playlist = null;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {

                                // Get the actual data resources as string arrays
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the playlist's track settings to the expander
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;

                                // Expand the playlist with the data resources and create the actual playlist
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // A cancel during expand or build is reported as CANCELLED_EXPANDING, even if
                    // a playlist was still returned.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the playlist in the current object
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers may see
                        // EXPANDED before SAVING and SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when the current playlist is null. savePlaylist then
                // moves the status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
