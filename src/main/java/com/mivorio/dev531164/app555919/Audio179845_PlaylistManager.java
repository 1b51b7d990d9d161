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
 * PlaylistManager is used to manage playlist loading, expanding and saving activities in the background. These activities
 * run on a background thread so may take time to complete.
 */
public class Audio179845_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist. It is written on the worker thread in onHandleIntent and read from other
     * threads without any synchronization.
     */
    private static Playlist currentPlaylist;

    // The status values that will persist whenever the status changes
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // We're loading and saving playlists, so handle those here
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    // Has the current loading or expanding request been cancelled?
    private volatile boolean cancelled;

    public Audio179845_PlaylistManager()
    {
        super("Audio179845_PlaylistManager");
    }

    /**
     * Get the current playlist
     * @return Playlist - null if no playlist, otherwise a valid playlist object
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Load a playlist from an external file. The file is deserialized and converted to a Playlist object.
     * @param fileName - String, the external file containing a serialized playlist object.
     * @param maxAgeMills - long, the maximum age in millisecs permitted for the loaded playlist
     * @return Playlist - a Playlist object created from the deserialized data
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMills)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A loader that is cancelled leaves playlist null without changing the status, and
                // a failed loader stores ERROR_LOADING. The caller then reports the stored status.
                if (loader.isCancelled() == false && loader.hasFailed() == false)
                {
                    // The age is measured from the time captured before opening the file, so slow
                    // file access does not add to the age.
                    long age = now - loader.timestamp;
                    // A positive limit rejects files older than the limit, and also files whose
                    // saved time is later than now (negative age). A limit of zero or less turns
                    // the age check off. For example, with the default limit of 86400000 ms, a
                    // file saved 90000000 ms ago is marked STALE and the method returns null.
                    if (maxAgeMills > 0 && (age < 0 || age > maxAgeMills))
                    {
                        // File is too old
                        persistStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        persistStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than as a loading error.
                persistStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Retrieve the saved status.
     * @param context - ContextWrapper, the Context that is requesting the status.
     * @return PlaylistStatus - UNKNOWN if no stored status, otherwise the saved stored status.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same preferences name and "STATUS" key as persistStatus. Other components
        // call this to see what the service is doing, because the status outlives the service
        // instance.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws if the stored string is not a current PlaylistStatus name, for
            // example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Set the current playlist.
     * @param playlist - Playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to serialized data in an external file.
     * @param playlist - Playlist, the playlist we want to save.
     * @param fileName - String, the name of the external file.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // An empty or missing name or playlist is reported by broadcast, the same way as a write
        // failure, instead of being thrown.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        persistStatus(PlaylistStatus.SAVING);

        // The save replaces the loader field, so a CANCEL that arrives during the save targets
        // this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, fileName);
            persistStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Update the stored status for this PlaylistManager
     * @param newStatus PlaylistStatus - the new status to store
     */
    private void persistStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a status read by another component right after
                // this call already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast message about an error. The activity using the Audio might need to update itself.
     * @param fileName - String, file name associated with error (null if no name), may include path.
     * @param playlistId - String, the playlist ID associated with the error (null if no playlist ID).
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status most recently stored by persistStatus, so callers must
        // persist the error status before calling this.
        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Test the stored status to see if the PlaylistManager is expanding a partial playlist.
     * @param context - ContextWrapper, the Context that is asking the question.
     * @return boolean - True is PlaylistManager is expanding a playlist, False otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Test the stored status to see if the PlaylistManager is loading or expanding a playlist.
     * @param context - ContextWrapper, the Context that is asking the question.
     * @return boolean - True is PlaylistManager is loading or expanding a playlist, False otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Test the stored status to see if the PlaylistManager is busy saving or expanding a playlist.
     * @param context - ContextWrapper, the Context that is asking the question.
     * @return boolean - True is PlaylistManager is busy saving or expanding a playlist, False otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save is never cancelled here, so a partly written file is not left behind when the
        // service is destroyed. Only a load that is running or pending is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending()))
        {
            // Cancel the loader
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            // Cancel the expander
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this for every item on its work queue
     * @param intent - Intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.action.LOAD".equals(action))
            {
                persistStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty file name is reported as ERROR_LOADING without touching
                // storage.
                if (filename == null || "".equals(filename))
                {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Three separate cancel signals are checked: the service-wide flag set in
                    // onStartCommand, the loader's own state, and an expander left over from an
                    // earlier EXPAND request. Any one of them turns this load into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled()))
                    {
                        // Playlist loading was cancelled
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Store the newly loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist is stored before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This covers stale, not-found, failed and I/O-error loads. The status
                        // extra tells receivers which one happened.
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.action.EXPAND".equals(action))
            {
                persistStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist already set by LOAD or setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // A missing resource ID extra defaults to 0, and getStringArray throws for ID
                    // 0.
                    final int filesRes = intent.getIntExtra(
                            "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra(
                            "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra(
                            "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesRes = intent.getIntExtra(
                            "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // Saving is skipped only for an empty name. A null name still requests a save,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    Playlist expandedPlaylist = null;
                    if (cancelled)
                    {
                        // Playlist expanding was cancelled before we started
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The copied metadata comes from the current playlist, and the extra
                            // items from the resource arrays are added to it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                // Load any extra items from resources
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(typesRes);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;

                                // Add them to the playlist
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while addItems is
                    // running, so it is checked again after the build.
                    if (expander != null && expander.isCancelled())
                    {
                        // Playlist expanding was cancelled during processing
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Add the expanded playlist and save to storage
                        persistStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            // Store the newly expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current playlist before the
                            // broadcast, so receivers read the new one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same worker thread, so a later request waits for
                        // it.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist to expand
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.action.SAVE".equals(action))
            {
                persistStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // The save uses whatever playlist is current at the time this intent is handled,
                // which can be null.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, before it is queued. That
        // lets CANCEL interrupt work already running in onHandleIntent, which handles one intent
        // at a time on its worker thread. The cancelled flag is never reset, so every request that
        // this instance handles later is treated as cancelled.
        if (intent != null && "com.mivorio.dev531164.app555919.Audio179845.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Cancel this intent immediately
            cancelled = true;

            // Stop any loading or expansion that's currently ongoing
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // Stop the service immediately
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
