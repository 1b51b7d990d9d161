/*
 * Runs playlist load, save and expand jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome with a broadcast. Progress is also written as a PlaylistStatus
 * name to private SharedPreferences, so other components can poll it with readStatus and the is…
 * helpers. onHandleIntent dispatches on the action: a load goes through loadPlaylist, a save
 * through savePlaylist, and an expand builds a new playlist from four string-array resources and
 * can chain a save. A successful load or expand replaces the static currentPlaylist, which save
 * and expand read, so those two need a playlist already set. Cancel intents are caught in
 * onStartCommand on the main thread, which flags this instance and cancels the loader or expander
 * the worker holds.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179758_PlaylistManager extends IntentService
{
    /**
     * Name of the SharedPreferences file that holds only the STATUS key. setStatus writes it and
     * readStatus reads it.
     */
    public static final String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the status name on error and not-loaded broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
     * absent, onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.ERROR";

    /**
     * Key, inside PREFS_NAME, under which setStatus stores the enum constant's name.
     */
    private static final String STATUS = "STATUS";

    // The current playlist is kept in a static field so that it is shared with the rest of the app.
    private static Playlist currentPlaylist;
    /**
     * The worker thread assigns currentPlaylist only after a successful load or expand, so this
     * returns the last such result or a value passed to setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Returns UNKNOWN when the prefs or the key are missing. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio179758_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            retval = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return retval;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they show the last value any setStatus call
     * committed, not just this instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker; volatile makes the write
     * visible. It is never reset, so each load or expand this instance handles after a cancel is
     * reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so that onStartCommand and onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audio179758_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio179758_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save that is in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // Unlike the loader, the expander is cancelled whenever it is pending or running, whatever
        // the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * EXTRA_STATUS always carries the current status, for example ERROR_SAVING. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set before the prefs write. commit() writes synchronously, so once this
     * returns, a readStatus on another thread sees the new value.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without creating a loader.
     * Only IOException is caught; other exceptions leave the status at SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Storing the loader while the status is SAVING is what lets onDestroy skip cancelling
            // a save in progress.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only in the FRESH case; otherwise it returns null, and the status records
     * why: NOT_FOUND, ERROR_LOADING or STALE, or it is left as it was on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist retval = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // The clock is read before the load, so time spent reading the file does not add
                // to the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Cancellation is tested first, so a cancelled load never reports failure or
                // staleness.
                if (playlistFile.isCancelled())
                {
                    // The status is left for onHandleIntent to set.
                }
                else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else if (maxAge > 0 && (playlistFile.timestamp > now
                        || (now - playlistFile.timestamp) > maxAge))
                {
                    // A timestamp in the future also counts as stale. Example: with maxAge
                    // 86400000, now 1000000000 and timestamp 900000000, the age is 100000000,
                    // which exceeds maxAge, so the status becomes STALE.
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    retval = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the broader one to map to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed before the extras are checked, so pollers see the job as
                // started even when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);	// Default to 1 day
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load whatever its result, so a playlist
                    // that loaded FRESH is still dropped if a cancel arrived meanwhile.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this success path; failed or
                            // cancelled loads keep the previous playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // EXTRA_STATUS here holds whatever loadPlaylist set, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared static playlist; savePlaylist sets SAVING again and then SAVED
                // or ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so the expansion works on one playlist even if
                // currentPlaylist is reassigned meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist != null ? playlist.id : null;

                // Missing resource ids default to 0, which is never a valid resource id, so
                // getStringArray below throws Resources.NotFoundException and the status stays
                // EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the chained save. A null filename keeps the flag,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(saveAfterExpandingFilename) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field so that a cancel handled on the main thread can
                        // reach the running expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.description = playlist.description;
                            playlistExpander.link = playlist.link;
                            // The four arrays are passed in parallel to expand. The built playlist
                            // keeps the source id and title and the metadata copied just above.
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }

                // Checked even when build returned a playlist, so a cancel during expansion
                // discards the result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so
                        // receivers that call getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs inside the same intent and writes the new playlist, so the
                    // status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, saveAfterExpandingFilename);
                }
                else
                {
                    // Reached when getResources returned null, so no expansion took place.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still passed to super and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stops the service once the worker has run through its queue; onDestroy then cancels
            // whatever loader or expander is still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
