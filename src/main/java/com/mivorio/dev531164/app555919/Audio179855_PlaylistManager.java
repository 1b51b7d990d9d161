/*
 * Runs playlist work (load, expand, save) one request at a time on the background worker of an
 * IntentService, and announces each outcome through broadcasts. A LOAD reads a stored playlist,
 * checks its age and makes it the shared static current playlist. An EXPAND builds a new playlist
 * from that current one plus string-array resources, and may save it afterwards. A SAVE writes the
 * current playlist to a file. Every step records a status in SharedPreferences, so the static
 * helpers can report progress without a service instance. A CANCEL is caught on the main thread in
 * onStartCommand, which raises flags that the worker checks.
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
 * The worker thread handles intents in arrival order, so a LOAD sent after an EXPAND sees the
 * playlist that the expansion produced.
 */
public class Audio179855_PlaylistManager extends IntentService
{
    //------------------------------------------------------------------------------------------------------------------
    // Private atts
    //------------------------------------------------------------------------------------------------------------------
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Stays set after an expansion ends, so onDestroy and the later cancel checks test whichever
     * expander ran last.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set true by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * on this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and stays readable through getCurrentPlaylist
     * after the service stops.
     */
    private static Playlist currentPlaylist;

    //------------------------------------------------------------------------------------------------------------------

    public Audio179855_PlaylistManager()
    {
        super("Audio179855_PlaylistManager");
    }

    //------------------------------------------------------------------------------------------------------------------

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only when loading finished without cancel or failure and the
     * file is fresh enough; otherwise it returns null and the status holds the reason. A cancelled
     * load sets no status here and leaves the caller to detect it.
     */
    private Playlist loadPlaylist(String fileName,
                                  long playlistMaxLife)
    {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            try
            {
                // The clock is read before loading, so the age measures from the request rather
                // than from when reading finished.
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    // Example: with the default limit of 86,400,000 ms, a playlist saved
                    // 90,000,000 ms earlier is STALE and gives null. A timestamp later than now
                    // gives a negative age and also counts as STALE. A limit of zero or less turns
                    // the age check off.
                    long playlistAge = (now - storage.timestamp);
                    if ((playlistMaxLife <= 0) ||
                        ((playlistAge >= 0) &&
                         (playlistAge <= playlistMaxLife)))
                    {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed())
                {
                    // Failure reported by the loader itself, as opposed to an exception thrown out
                    // of load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other components ask for the service's progress through any context. It returns UNKNOWN
     * when no status was ever recorded.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference file name must match the one in setStatus; otherwise readers and the
        // writer would use separate stores.
        SharedPreferences sharedPrefs = ctxWrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains("STATUS"))
            {
                // The stored text goes back through valueOf, so it has to be a constant name
                // exactly as setStatus writes it.
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    //------------------------------------------------------------------------------------------------------------------

    private void savePlaylist(Playlist playlist,
                              String fileName)
    {
        // Stays false for a null or empty file name and for an IOException, and every such case
        // ends as ERROR_SAVING with an error broadcast.
        boolean saved = false;
        if ((playlist != null) &&
            (fileName != null) &&
            !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage here means onDestroy and a CANCEL now act on this save's loader
            // and not on an earlier load's.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null)
            {
                try
                {
                    storage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only after the save call returns without an
                    // exception and SAVED is recorded, so receivers can read the file at once.
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set before anything is written, so broadcastError sees the new value even
        // if the preference file cannot be opened.
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null)
            {
                sharedPrefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously. A status query made right after this call therefore
                // already sees the new value, which apply would not guarantee.
                sharedPrefsEditor.commit();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void broadcastError(String fileName,
                                String playlistName)
    {
        // The status extra comes from the status field, so callers have to call setStatus first to
        // send the matching reason.
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A null file name or playlist id is left out of the extras, so receivers must treat both
        // as optional.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)         intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
        if (playlistName != null)     intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistName);

        sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        boolean expanding = false;
        PlaylistStatus status = readStatus(ctxWrapper);
        expanding = (status == PlaylistStatus.EXPANDING);
        return expanding;
    }

    /**
     * Combines two states so that callers can tell whether a load or an expansion is still busy;
     * any other status, UNKNOWN included, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(ctxWrapper);
        loadingOrExpanding = ((status == PlaylistStatus.LOADING) ||
                              (status == PlaylistStatus.EXPANDING));
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(ctxWrapper);
        savingOrExpanding = ((status == PlaylistStatus.SAVING) ||
                             (status == PlaylistStatus.EXPANDING));
        return savingOrExpanding;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override public void onCreate()
    {
        super.onCreate();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override public void onDestroy()
    {
        // A running save keeps going while the service is destroyed, so its file is still written.
        // Loads and expansions in progress are cancelled.
        if (status != PlaylistStatus.SAVING &&
            storage != null &&
            (storage.isPending() ||
             storage.isRunning()))
        {
            // Loads are cancelled by writing the loader's state field directly, while the expander
            // has its own cancel method.
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Each action sets its working status first, so the static helpers report it for the
            // whole time the worker is busy with it.
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 3600 × 1000 = 86,400,000 ms, one day.
                final long playlistMaxLife = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
                if (fileName != null &&
                    !"".equals(fileName))
                {
                    // Loading happens only for a non-empty file name; otherwise the request goes
                    // straight to ERROR_LOADING with an error broadcast.
                    Playlist playlist = loadPlaylist(fileName, playlistMaxLife);
                    // Cancellation can come from the service flag, the loader or a leftover
                    // expander, and any of these turns the result into CANCELLED_LOADING, even
                    // when a playlist was read.
                    if (!cancelled &&
                            (storage == null ||
                             !storage.isCancelled()) &&
                            (expander == null ||
                             !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent msg = new Intent();
                                msg.setAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // receivers get the broadcast, so they can read it through
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                msg.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(msg);
                            }
                        }
                        else
                        {
                            // The status extra tells the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                            msg.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(msg);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from a snapshot of the current playlist. Without one,
                // ERROR_EXPANDING is broadcast with neither a file name nor a playlist id.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null)
                {
                    final String playlistName = playlist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    final int filesArrayResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileNameToSaveTo = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // A missing file name passes this check; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileNameToSaveTo) &&
                                                        intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel seen before the work begins returns early, so no expander is built
                    // and nothing is saved.
                    if (!cancelled)
                    {
                        if (playlist != null)
                        {
                            Resources res = getResources();
                            // Expand the current playlist based on the passed resource-ids
                            if (res != null)
                            {
                                // The new expander copies the id, the title and, below, the
                                // remaining metadata of the current playlist, so the expanded
                                // playlist keeps its identity and adds tracks from the four
                                // arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null)
                                {
                                    String[] generatedFilesArray = res.getStringArray(filesArrayResId);
                                    String[] generatedTitlesArray = res.getStringArray(titlesArrayResId);
                                    String[] generatedDescriptionsArray = res.getStringArray(descriptionsArrayResId);
                                    String[] generatedTrackTypesArray = res.getStringArray(trackTypesArrayResId);

                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expander.imageUrl = playlist.imageUrl;

                                    expandedPlaylist = expander.expand(generatedFilesArray,
                                                                       generatedTitlesArray,
                                                                       generatedDescriptionsArray,
                                                                       generatedTrackTypesArray).build();
                                }
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // A cancel during expansion takes priority over the result: the expanded
                    // playlist is thrown away and the current playlist stays as it was.
                    if (expander != null &&
                        expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced by the expanded one before the
                            // broadcast, as in the load path.
                            currentPlaylist = expandedPlaylist;
                            msg.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(msg);
                        }
                        // The save runs on the same worker call, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, fileNameToSaveTo);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is recorded early, so onDestroy leaves the loader of this save running. A
                // CANCEL that reaches the worker does nothing there, because onStartCommand has
                // already handled it.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override public int onStartCommand(Intent intent,
                                        int flags,
                                        int startId)
    {
        // This runs on the main thread before the intent is queued, which lets a CANCEL reach work
        // the busy worker thread is doing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179855.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is raised first, so the worker sees the cancel even when no loader or
                // expander exists yet.
                cancelled = true;
                if (storage != null)
                {
                    if (storage != null)
                    {
                        storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    }
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // The service stops right away instead of waiting for the queue to drain, and
                // onDestroy then runs its own cancel checks.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on so that the base class queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    //------------------------------------------------------------------------------------------------------------------
}
