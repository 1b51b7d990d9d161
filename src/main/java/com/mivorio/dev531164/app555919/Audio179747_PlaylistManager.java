/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome by broadcast. A load reads a
 * stored playlist, rejects it when older than a maximum age, and publishes it as the static
 * current playlist. An expand rebuilds that current playlist from four string-array resources and
 * can then save it; a save writes the current playlist to a file. Each stage writes its status to
 * shared preferences, where static helpers read progress from other components. Cancel requests
 * arrive on the main thread through onStartCommand and set the volatile fields the worker checks.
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
 * <p/>
 */
public class Audio179747_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile so both
     * threads see the latest value. Error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors. It
     * is replaced only after a successful load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist = null ;
    /**
     * Replaced by each load and each save, so the main thread can only cancel the loader created
     * most recently.
     */
    private volatile Playlist.PlaylistLoader playlistStorage = null ;
    private volatile Playlist.PlaylistExpander playlistExpander = null ;
    /**
     * Nothing in this class clears the flag, so once a cancel arrives, later load and expand
     * requests handled by the same instance report as cancelled.
     */
    private volatile boolean cancelRequested =false ;

    public Audio179747_PlaylistManager() {
        // The simple class name becomes the worker thread's name.
        super(Audio179747_PlaylistManager.class.getSimpleName());
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(null!=intent)
        {
            String action = intent.getAction() ;
            if ("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelRequested = true ;
                if(null!=playlistStorage)
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(null!=playlistExpander)
                    playlistExpander.cancel();
                // Stops the service once the worker's queue is drained.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.action.LOAD".equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // With no extra the default age is 86,400,000 ms; loadPlaylist skips the age check
                // for zero or a negative value.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 /* 1 day */);
                Playlist result = null ;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if((null!=filename) && !"".equals(filename))
                {
                    result = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loadPlaylist returns because a cancel may
                    // arrive from the main thread while it runs; any of the three sources turns
                    // the outcome into CANCELLED_LOADING.
                    if(!cancelRequested &&
                            ((null==playlistStorage) || !playlistStorage.isCancelled()) &&    // Is the storage loader null or was it cancelled?
                            ((null==playlistExpander) || !playlistExpander.isCancelled())     // Is the expander loader null or was it cancelled?
                            )
                    {
                        if(null!=result)
                        {
                            if (null != result)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published only after a fresh load; the status stays FRESH, as
                                // set by loadPlaylist.
                                currentPlaylist = result;
                                broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Send broadcast to indicate inability to load specified playlist
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
                            // receivers why nothing was loaded.
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Invalid file path
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist result = null;
                updateStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the same playlist in use for the whole expand, even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist ;
                if(null!=playlist)
                {
                    final String playlistId = playlist.id ;
                    // The four IDs default to 0 when absent, so callers are expected to supply
                    // every one.
                    final int sourceFilesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // Example: a null filename makes the first test true, so save follows the
                    // flag, and savePlaylist then reports ERROR_SAVING for the null path.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resources are read, so a cancel already received costs no
                    // expansion work.
                    if (cancelRequested)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if ((null != playlist))
                    {
                        final Resources resources = getResources();
                        if (null != resources)
                        {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while it runs; the playlist's metadata is copied across before
                            // expanding.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != playlistExpander)
                            {
                                final String[] files = resources.getStringArray(sourceFilesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl ;

                                // The four arrays are passed in the same order they were read.
                                result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if((null!=playlistExpander) && (playlistExpander.isCancelled()))     // Was the expander cancelled?
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId) ;
                    }
                    else if (null != result)
                    {
                        // EXPANDED is set before the broadcast; a following save moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (null != result)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers of the expanded broadcast can fetch the new playlist
                            // through getCurrentPlaylist, matching it by the ID sent.
                            currentPlaylist = result ;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if(save)
                        {
                            savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                        // Send broadcast for error expanding specified playlist
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId) ;
                    }
                }
                else
                {
                    // Invalid playlist (null)
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when no playlist has been loaded, expanded or set yet, so there is
                    // neither a filename nor an ID to report.
                    broadcastError(null, null) ;
                }

            }
            else if ("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.action.SAVE".equals(action))
            {
                // A null current playlist or an empty filename is reported by savePlaylist as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An active loader is cancelled only when not saving, so a save that is under way is left
        // to finish.
        if((status!=PlaylistStatus.SAVING) && (null!=playlistStorage) && (playlistStorage.isPending() || playlistStorage.isRunning()))
        {
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander still pending or running is cancelled as well, whatever the status.
        if((null!=playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the load succeeds and the data is fresh; every other outcome
     * returns null and leaves its reason in the status. A cancelled load leaves the status at
     * LOADING, and the caller's cancel check reports it.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs)
    {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if(null!=playlistStorage)
        {
            try
            {
                // Taken before loading, so the time spent loading does not count toward the age.
                final long currtime = System.currentTimeMillis() ;
                playlistStorage.load(this, playlistFile);
                if (!(playlistStorage.isCancelled() || (playlistStorage.hasFailed())))
                {
                    final long ageInMilliSecs = currtime - playlistStorage.timestamp ;
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old,
                    // the age is 172,800,000 ms, so the playlist is STALE and null is returned. A
                    // negative age, meaning a timestamp in the future, is also treated as stale.
                    if((maxAgeMilliSecs>0) && ((ageInMilliSecs<0) || (ageInMilliSecs>maxAgeMilliSecs)))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistStorage.getPlaylist(Audio179747_PlaylistManager.this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistStorage.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // Caught before IOException, so a missing file gets its own NOT_FOUND status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Both success and failure are broadcast, with the file path, so callers always hear back.
     */
    private void savePlaylist(Playlist playlist, String filePath)
    {
        if((null!=playlist) && (null!=filePath) && !"".equals(filePath))
        {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the field with a loader around the playlist means the loader from an
            // earlier load can no longer be cancelled from here.
            playlistStorage = new Playlist.PlaylistLoader(playlist) ;
            if(null!=playlistStorage)
            {
                try {
                    // SAVED and the saved broadcast follow only when save returns without an
                    // IOException.
                    playlistStorage.save(this, filePath);
                    updateStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filePath);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null) ;
                }
            }
        }
        else
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null) ;

        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so the new status
     * can be read from preferences once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus ;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager",Context.MODE_PRIVATE);
        if(null!=prefs)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if(null!=prefsEditor)
            {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status is read from the field, so callers set it with updateStatus first. Filename and
     * playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if(null!=filename)
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
        if(null!=playlistId)
            broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored values are enum names written by
     * updateStatus, so valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN ;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179747.PlaylistManager",Context.MODE_PRIVATE);
        if ((null!=prefs) && prefs.contains("STATUS"))
        {
            readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Reads the last status written, which stays in preferences after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper) ;
        return ((playlistStatus==PlaylistStatus.LOADING) || (playlistStatus==PlaylistStatus.EXPANDING)) ;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper) ;
        return (playlistStatus==PlaylistStatus.EXPANDING) ;
    }


    /**
     * True while a save is in progress or an expand is running, since either may change the
     * current playlist or its file.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper) ;
        return ((playlistStatus==PlaylistStatus.SAVING) || (playlistStatus==PlaylistStatus.EXPANDING)) ;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio179747_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
