/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A LOAD intent reads
 * a playlist file and, if it is not older than a maximum age, publishes it as the shared current
 * playlist. EXPAND rebuilds the current playlist from four string-array resources and can then
 * save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static helpers can query progress
 * without a service instance. Results go out as default-category broadcasts, and a CANCEL intent
 * is acted on in onStartCommand by flagging the loader or expander that the worker checks.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and broadcasts the results.
public class Audio179801_PlaylistManager extends IntentService {

    /**
     * Playlist published by the last successful load or expand, held statically so
     * getCurrentPlaylist can return it; SAVE and EXPAND both operate on this instance.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these tasks on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;
    /**
     * Set only by a CANCEL intent and never reset, so once set it stays set for this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    public Audio179801_PlaylistManager() {
        super("Audio179801_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
        return sharedPlaylist;
    }

    /**
     * Loads pFileName with a new PlaylistLoader and returns the playlist only when the load
     * neither failed nor was cancelled and the file's timestamp is within pMaxFileAgeMillis of the
     * start time. Otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND. A
     * cancelled load sets no status here and leaves the caller to detect it.
     */
    private Playlist loadPlaylist(final String pFileName, long pMaxFileAgeMillis) {
        Playlist playlist = null;

        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Age is measured from the moment before loading, so time spent reading the file
                // does not count toward it.
                long start = System.currentTimeMillis();

                fileTask.load(this, pFileName);

                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long playlistAge = (start - fileTask.timestamp);
                    // A max age of zero or less disables the check, and a negative age means the
                    // file's timestamp lies after the start time, which also counts as stale.
                    // Example: with the default 86400000 ms, a file saved 25 hours before start
                    // has age 90000000 and is STALE.
                    if (pMaxFileAgeMillis > 0 && (playlistAge < 0 || playlistAge > pMaxFileAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileTask.hasFailed()) {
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
     * Reads the status last committed by setStatus from the same private preferences file. It is
     * static so callers without a service instance can use it, and it returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper pContextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = pContextWrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Lets other code replace the shared playlist that SAVE and EXPAND work on.
     */
    static void setCurrentPlaylist(final Playlist pPlaylist) {
        sharedPlaylist = pPlaylist;
    }

    /**
     * Writes pPlaylist to pFileName through a PlaylistLoader wrapping it, then sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty file name, or
     * an IOException falls through to ERROR_SAVING and an ERROR broadcast carrying the file name.
     */
    private void savePlaylist(final Playlist pPlaylist, final String pFileName) {
        Intent intent;
        if (pPlaylist != null && pFileName != null && !"".equals(pFileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(pPlaylist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, pFileName);
                    setStatus(PlaylistStatus.SAVED);

                    intent = new Intent();
                    intent.setAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", pFileName);
                    sendBroadcast(intent);
                    // Returning here keeps the success path from reaching the error handling
                    // below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pFileName, null);
    }

    /**
     * Stores the status in the field and persists it with commit, which blocks until written;
     * every caller runs on the worker thread, so the UI is not held up.
     */
    private void setStatus(final PlaylistStatus pStatus) {
        status = pStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", pStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast carrying the current status name, so receivers tell error kinds
     * apart by STATUS. The file name and playlist ID extras are added only when non-null.
     */
    private void broadcastError(final String pFileName, final String pPlaylistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if (pFileName != null) {
            intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", pFileName);
        }
        if (pPlaylistID != null) {
            intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", pPlaylistID);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status rather than the field, so they reflect only the last
     * status written, not whether work is actually running.
     */
    static boolean isExpanding(final ContextWrapper pContextWrapper) {
        return readStatus(pContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper pContextWrapper) {
        PlaylistStatus status = readStatus(pContextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper pContextWrapper) {
        PlaylistStatus status = readStatus(pContextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a loader or expander that is still running or pending when the service is destroyed.
     * A loader is left alone while status is SAVING, so a save in progress is not cut short.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the action to LOAD, EXPAND or SAVE; a null
     * intent does nothing.
     */
    protected void onHandleIntent(final Intent pIntent) {
        String playlistId;
        Playlist playlist;
        Intent intent;
        if (pIntent != null) {
            String action = pIntent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String fileName = pIntent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxPlaylistAgeMillis = pIntent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An absent or empty file name fails at once with ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxPlaylistAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL received during the
                    // load yields CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers can fetch it with getCurrentPlaylist.
                            sharedPlaylist = playlist;
                            intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intent);
                        }
                    } else {
                        // The NOT_LOADED broadcast carries whatever status loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        intent = new Intent();
                        intent.setAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(intent);
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String fileName;
                int filesResID;
                int titlesResID;
                int descriptionsResID;
                int trackTypesResID;
                boolean saveAfterExpanding;

                // EXPAND works on the shared playlist; with none set it ends with ERROR_EXPANDING
                // and an ERROR broadcast that carries no IDs.
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The ID is kept before playlist may be set to null below, so the error
                    // broadcasts can still name it.
                    playlistId = playlist.id;
                    filesResID = pIntent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResID = pIntent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResID = pIntent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResID = pIntent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = pIntent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a file name that is not
                    // empty. A null name still passes this test and is then rejected by
                    // savePlaylist as ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) && pIntent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL already received stops expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the current playlist's ID, title and
                            // descriptive fields, so the rebuilt playlist keeps them, while expand
                            // receives the four resource string arrays.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                expandTask.description = playlist.description;
                                expandTask.imageUrl = playlist.imageUrl;
                                expandTask.author = playlist.author;
                                expandTask.link = playlist.link;
                                playlist = expandTask.expand(resources.getStringArray(filesResID), resources.getStringArray(titlesResID), resources.getStringArray(descriptionsResID), resources.getStringArray(trackTypesResID)).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }


                    // A cancel during expansion takes priority over a built playlist and reports
                    // CANCELLED_EXPANDING with the kept ID.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the EXPANDED broadcast and before any save, so the
                            // playlist that gets saved is the same one receivers see.
                            sharedPlaylist = playlist;
                            intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent);
                        }
                        // Saving runs within the same intent, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the shared playlist; savePlaylist sets SAVING again and treats a
                // null playlist or file name as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(sharedPlaylist, pIntent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
     * work already running in onHandleIntent. It sets the flag, marks the loader cancelled,
     * cancels the expander and stops the service; the intent is still passed to the superclass.
     */
    public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartID) {
        if (pIntent != null && "com.mivorio.dev531164.app555919.Audio179801.PlaylistManager.action.CANCEL".equals(pIntent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(pIntent, pFlags, pStartID);
    }
}
