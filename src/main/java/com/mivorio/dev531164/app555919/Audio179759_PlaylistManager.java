package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages the current playlist: loading it from a local cache file, expanding it
 * using the files, titles, descriptions and track types held in string array resources, and
 * saving it to a local cache file.
 * 
 * Operations are run on the IntentService worker thread, so they are not tied to any activity.
 */

/**
 * <b>Usage</b>
 * 
 * All interactions with the PlaylistManager should be done via intents. There are also static
 * methods which are available to query the status.
 */

/**
 * <b>Broadcasts</b>
 * 
 * These are sent by the PlaylistManager service in response to events/intents:
 * 
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.ERROR
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_LOADED
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_SAVED
 * 
 * The extra (but default) intent category
 * android.intent.category.DEFAULT must be added to the filters.
 * 
 * Error
 * PlaylistManager.extra.FILENAME - the name of the playlist file which triggered an error
 * PlaylistManager.extra.PLAYLIST_ID - id of the playlist being expanded which triggered an error
 * PlaylistManager.extra.STATUS - the name of the status (essentially an error) - see the PlaylistStatus
 *    enum
 * 
 * PlaylistExpanded
 * PlaylistManager.extra.PLAYLIST_ID - id of the expanded playlist
 * 
 * PlaylistLoaded
 * PlaylistManager.extra.FILENAME - the name of the playlist file that was loaded
 *        
 * PlaylistNotLoaded
 * PlaylistManager.extra.STATUS - the name of the status - see the PlaylistStatus
 *    enum
 * PlaylistManager.extra.FILENAME - the name of the playlist file that we tried to load
 * 
 * PlaylistSaved
 * PlaylistManager.extra.FILENAME - the name of the playlist file that was saved
 */

/**
 * <b>Actions</b>
 * 
 * Below is the list of intent actions by which the PlaylistManager service is controlled. Note
 * that if you wish to retrieve the status (PlaylistStatus) of the service you should do this
 * using the static Audio179759_PlaylistManager.getStatus(...) method.
 * 
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.CANCEL
 * 	Stop what the service is doing e.g. loading or expanding a playlist
 * 	Extras:  none
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.LOAD
 *  Load a playlist from a local file.
 *  Extras:  com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME -  the name of the file
 *                 containing the playlist.
 *  	        com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS - the maximum age
 *               of the file cache to use (if a file is older than this value it is ignored).
 *               Defaults to 24 hours. Use 0 to ignore the age.
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.SAVE
 *  Save the current playlist (as a cache file).
 *  Extras:  com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME -  the name of the file
 *                 to save the playlist to.
 * com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.EXPAND
 *  Expand the current playlist using localised resource values.
 *  	Extras:  com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME - if non-empty then the expanded playlist may
 *                 be saved to this file,
 *  	         com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING - if the playlist is successfully expanded
 *                 then it should be saved (using the filename provided above).
 *               com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID - string resources array containing the list of files in the playlist
 *               com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID - string resources array containing the titles for files
 *               com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID - string resources array containing the descriptions for files
 *               com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID - string resources array containing the track types for files
 */

public class Audio179759_PlaylistManager extends IntentService
{
    /** This is the data for the currently loaded or expanded playlist */
    private static Playlist currentPlaylist = null;


    /** File fetcher/loader */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** File expander */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Whether we have received a cancel action */
    private volatile boolean cancelled = false;

    /** What we are doing right now */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio179759_PlaylistManager()
    {
        // The name is only the label of the IntentService worker thread; intents are handled one
        // at a time, in the order they arrive, on that thread.
        super("Audio179759_PlaylistManager");
    }

    /**
     * Returns the currently loaded or expanded playlist. This is set by the onHandleIntent
     * handler after a successful load or expand.
     * 
     * @return the playlist data (which may be null)
     */
    static Playlist getCurrentPlaylist()
    {
        // This is static, so it is shared by every instance of the service and outlives it. It is
        // only replaced after a load or expand succeeds, and callers may see null.
        return currentPlaylist;
    }

    /**
     * Set the playlist data to use.
     * 
     * @param playlist - nominally a Playlist instance
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // This replaces the playlist that a later SAVE or EXPAND will use. It is not synchronised
        // with the worker thread.
        currentPlaylist = playlist;
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.LOAD".equals(action))
            {
                // Loading a playlist from a file
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours (24 × 60 × 60 × 1000). A value of 0 or
                // below turns off the age check in loadPlaylist.
                final long maxAgeMsecs = intent
                        .getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename never reaches the loader. It ends in ERROR_LOADING and
                // an error broadcast that carries no FILENAME extra when the name is null.
                if (filename != null && ! "".equals(filename))
                {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMsecs);
                    // A CANCEL is checked first, so a playlist that loaded in full is still
                    // dropped if a cancel arrived during the load. currentPlaylist then stays as
                    // it was.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            // Send playlist loaded message (and set the new playlist)
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the new playlist
                            currentPlaylist = loadedPlaylist;

                            // Indicate which file was loaded
                            playlistLoadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds whatever loadPlaylist set last, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expanding the playlist (using localised data)

                setStatus(PlaylistStatus.EXPANDING);

                // This snapshot of the static field is taken so that a setCurrentPlaylist call
                // during expansion does not change which playlist gets expanded.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null)
                {
                    // Save the playlist ID in-case the expansion fails (so that we
                    // can send the ID in the error intent)
                    final String oldPlaylistId = playlistToExpand.id;

                    // Get the resource IDs needed to expand playlist
                    final int fileRefsId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing extra gives 0, and getStringArray(0) throws
                    // Resources.NotFoundException. That exception is not caught here.
                    final int titleRefsId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descRefsId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Check if, after expanding, we should save the playlist to a file
                    final String outputFilename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expansion itself succeeded.
                    final boolean saveExpandedPlaylist = (! "".equals(outputFilename))
                            && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand the playlist
                    Playlist expandedPlaylist = null;
                    // This only catches a cancel flag that was already set before expansion
                    // started. A cancel during expansion is detected through
                    // playlistExpander.isCancelled() below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null)
                            {
                                // Get lists of strings which need to be added
                                final String[] fileRefs = res.getStringArray(fileRefsId);
                                final String[] titleRefs = res.getStringArray(titleRefsId);
                                final String[] descRefs = res.getStringArray(descRefsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);

                                // Set some information to be retained from (or needed during) expansion
                                playlistExpander.link = playlistToExpand.link;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;

                                expandedPlaylist = playlistExpander.expand(fileRefs, titleRefs, descRefs, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // User cancelled expansion using the CANCEL action
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null)
                            {
                                // Send playlist expanded message (and set the new playlist)
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the new playlist
                                currentPlaylist = expandedPlaylist;

                                // Indicate which playlist was expanded
                                playlistExpandedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                                sendBroadcast(playlistExpandedIntent);
                            }

                            if (saveExpandedPlaylist)
                            {
                                // Save the expanded playlist to the outputFilename
                                savePlaylist(expandedPlaylist, outputFilename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
                else
                {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.SAVE".equals(action))
            {
                // Saving a playlist to a file
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null. savePlaylist then reports ERROR_SAVING rather than
                // throwing.
                savePlaylist(currentPlaylist, filename);

            }
            else if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load playlist from a local file.
     * 
     * @param filename - file/cache to load (must be none empty string)
     * @param validityMsecs - number of milliseconds for which the cache is valid (i.e. if the
     *                 cached file is older than this - returned from the cached file timestamp -
     *                 the cache is ignored)
     * @return the loaded playlist or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long validityMsecs)
    {
        Playlist playlist = null;

        // The loader is kept in a field so onStartCommand and onDestroy can abort it from another
        // thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Open the cached playlist file and read its timestamp
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed())
                {
                    // Calculate how old the cached playlist is (in msecs)
                    long fileAgeMsecs = timeNow - playlistLoader.timestamp;
                    // A negative age means the file timestamp is in the future; that file is
                    // treated as stale too. Example: with a 24 h limit, a file saved 25 h ago is
                    // rejected.
                    if (validityMsecs > 0 && (fileAgeMsecs < 0 || fileAgeMsecs > validityMsecs))
                    {
                        // The cached playlist is too old - ignore it
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // If getPlaylist returns null, the status still says FRESH, and the
                        // caller broadcasts PLAYLIST_NOT_LOADED with that FRESH status.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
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
     * Saves a playlist to a local file. On completion sends a broadcast intent to indicate that the
     * save was completed
     * 
     * @param playlist - the playlist to save (an error is broadcast if null)
     * @param filename - file/cache to save to (an error is broadcast if null or empty string)
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean okay = false;
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saving replaces the playlistLoader field, so a later CANCEL or onDestroy acts on
            // this save's loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    // okay is set only after save returns without throwing, so any IOException
                    // leads to the ERROR_SAVING broadcast below.
                    playlistLoader.save(this, filename);
                    okay = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistSavedIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (! okay)
        {
            // No playlist data, filename was empty or the save failed
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the current status of the manager service.
     * 
     * @return the status of the manager (nominally a PlaylistStatus)
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        // The status lives in shared preferences so other components can read it through this
        // static method without binding to the service. It persists after the service stops.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored name no longer matches any
            // PlaylistStatus constant.
            statusValue = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return statusValue;
    }

    /**
     * Determines whether the PlaylistManager is currently expanding the playlist.
     * 
     * @param context - context of this request
     * @return true if the PlaylistManager is expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager is currently loading or expanding the
     * playlist.
     * 
     * @param context - context of this request
     * @return true if the PlaylistManager is loading (or expanding) a playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager is currently expanding or saving 
     * the playlist.
     * 
     * @param context - context of this request
     * @return true if the PlaylistManager is saving or expanding a (the) playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the status of the manager.
     * 
     * This is written to shared preferences to persist it.
     * 
     * @param status - new status (nominally a PlaylistStatus)
     */
    private void setStatus(PlaylistStatus status)
    {
        // The in-memory field is read by broadcastError and onDestroy. The preference copy is for
        // getStatus.
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus call made right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error related to the playlist operation that is occurring.
     *
     * @param filename - the filename we were trying to load (optional)
     * @param playlistId - the playlist ID we were trying to expand (optional)
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read when the broadcast is built, so setStatus has to be called before
        // broadcastError.
        errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Ensure that any threads or I/O etc. are terminated
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                {
                    // Abort the file transfer - do not stop while saving - we
                    // will lose data
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                // Tell expander to stop (best we can at this point)
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.CANCEL".equals(action))
                {
                    // Abort the transfer and expansion, set the cancelled flag for the
                    // running operation and stop the service.
                    cancelled = true;
                    if (playlistLoader != null)
                    {
                        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    }
                    if (playlistExpander != null)
                    {
                        playlistExpander.cancel();
                    }
                    // stopSelf leads to onDestroy, which aborts work again, and it ends this
                    // service instance.
                    stopSelf();
                }
            }
        }

        // CANCEL is still passed to super, so it is also queued to onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
