/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each finished step publishes its playlist through the static currentPlaylist field and announces
 * the result with a broadcast. Progress is kept in a status that setStatus writes both to a field
 * and to SharedPreferences, so the static getStatus helpers can read it from any context even when
 * no instance is running. Cancel requests are handled on the main thread in onStartCommand. There
 * they set volatile flags and cancel the loader and expander that the worker thread is using at
 * that moment.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio179817_PlaylistManager extends IntentService {

    /**
     * The action set on an incoming Intent picks the branch in onHandleIntent; any other action is
     * ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions; each broadcast carries CATEGORY_DEFAULT, so receivers filter on
     * these exact strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179817.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action strings, so senders and receivers must use
     * these exact values.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance. It is replaced only after a
     * successful load or expand, is read by expand and save, and is not synchronized.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so the main thread can cancel whichever loader or expander the worker thread
     * is currently running; savePlaylist also reuses playlistFile for writing.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so any later load or expand on this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio179817_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio179817_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus saved, returning UNKNOWN when the key is absent. The stored
     * string must be the name of a PlaylistStatus constant, because valueOf rejects any other
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load the status from shared preferences, which is
        // updated by whichever instance is running
        final SharedPreferences playlistManagerPrefs =
                contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179817.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null &&
                playlistManagerPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Adds nothing to the IntentService setup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is left alone while SAVING because the same playlistFile object performs the
     * save, and cancelling it would interrupt the write.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in order, after onStartCommand has handled any
     * cancellation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the work begins so that isLoadingOrExpanding already returns true for
                // other callers.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 86400 × 1000 = 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (86400L * 1000L));

                Playlist loadedPlaylist = null;

                // A null or empty file name skips loading completely and is reported as
                // ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                    // If any of the three cancel signals is set, the result is thrown away even
                    // when the load succeeded, and currentPlaylist keeps its old value.
                    if (!cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent completedIntent = new Intent();
                                completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so a receiver
                                // that calls getCurrentPlaylist sees the new one.
                                currentPlaylist = loadedPlaylist;
                                completedIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(completedIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries the reason loadPlaylist recorded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local variable so that a concurrent setCurrentPlaylist cannot swap
                // the source playlist partway through expanding.
                final Playlist collapsed = currentPlaylist;
                if (collapsed != null) {

                    Playlist expanded = null;

                    final String collapsedId = collapsed.id;

                    // All four extras must name string-array resources, because getStringArray
                    // throws Resources.NotFoundException for an ID it cannot resolve, including
                    // the default 0.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check. In that case savePlaylist later rejects
                    // it and reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(savePlaylistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the request here without
                    // touching the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsed.id);
                        return;
                    } else if (collapsed != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it midway.
                            expander = new Playlist.PlaylistExpander(collapsed.id, collapsed.title);
                            if (expander != null) {

                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Copies the collapsed playlist's metadata so that the expanded
                                // playlist keeps it.
                                final Playlist.PlaylistExpander configuredExpander = expander;
                                configuredExpander.description = collapsed.description;
                                configuredExpander.author = collapsed.author;
                                configuredExpander.imageUrl = collapsed.imageUrl;
                                configuredExpander.link = collapsed.link;
                                expanded = configuredExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked first so that a playlist built after a cancel is
                    // never published.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Saving happens only after the EXPANDED broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expanded, savePlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, collapsedId);
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a file
                    // name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            } else {
                // Unrecognised Action
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel can take effect while the
     * worker thread is still busy. stopSelf then leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String extraAction = intent.getAction();
            if (ACTION_CANCEL.equals(extraAction)) {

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

        // Lets IntentService queue the Intent for onHandleIntent and supply the return code.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loaded fresh; otherwise it returns null and leaves the
     * reason in status. A load that was cancelled without failing leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {

        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {

                // The time is taken before loading, so the playlist's age is measured against the
                // moment the request began.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long loadedPlaylistAge =
                            now - playlistFile.timestamp;

                    // A limit of 0 or less turns off the age check. For example, with a limit of
                    // 86,400,000 ms, a timestamp 90,000,000 ms old is STALE, and a timestamp in
                    // the future gives a negative age and is also STALE.
                    if (maxAgeMilliseconds <= 0L ||
                            !(loadedPlaylistAge < 0L || loadedPlaylistAge > maxAgeMilliseconds)) {
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Every path that does not reach the early return after a successful save ends in ERROR_SAVING
     * plus an error broadcast, including a null playlist or a null or empty name.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistFile != null) {
                try {

                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(savedIntent);
                    return;
                } catch (final IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus called from elsewhere sees
     * the new value once this method returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // Persist the status to shared preferences, which can then be
        // retrieved by whichever instance is running
        final SharedPreferences playlistManagerPrefs =
                getSharedPreferences("com.mivorio.dev531164.app555919.Audio179817.PlaylistManager", Context.MODE_PRIVATE);

        if (playlistManagerPrefs != null) {
            final SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is read from the field, so callers call setStatus before this method, as every
     * caller here does.
     */
    private void broadcastError(String fileName, String collapsedId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (collapsedId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, collapsedId);
        }

        sendBroadcast(errorIntent);
    }
}
