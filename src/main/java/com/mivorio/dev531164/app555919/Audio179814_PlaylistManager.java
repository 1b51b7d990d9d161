/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a system broadcast. The working playlist sits in a static
 * field. EXPAND and SAVE read it, and LOAD and EXPAND replace it, so something must fill it before
 * EXPAND or SAVE can succeed. Each status change is also committed to a private SharedPreferences
 * entry, so other components can poll progress through the static readers without binding. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the service and
 * reaches the current loader or expander while the worker is busy.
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

public class Audio179814_PlaylistManager extends IntentService {

    /**
     * IntentService needs a no-argument constructor, and the string passed up names its worker
     * thread.
     */
    public Audio179814_PlaylistManager() {
        super("Audio179814_PlaylistManager");
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker, hence volatile. It is
     * only ever set to true, so once set it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError reads it for the STATUS extra, and
     * onDestroy uses it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, whether it was loading or saving, so the main thread can
     * cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives any one service instance and is shared with the rest of the package
     * through the two accessors below.
     */
    private static Playlist currentPlaylist = null;
      
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
      
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has stored something. The stored text comes from name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            rc = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return rc;

    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    /**
     * True for a SAVE in progress and for any EXPAND, including one whose save flag will lead into
     * savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);

    }

    /**
     * Updates the field before persisting. commit() writes synchronously, so readStatus called
     * from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field, so during SAVING it holds the saving loader and is
        // left alone. The expander is cancelled whenever it is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel the save thread if we're saving!
            Playlist.PlaylistLoader currentLoader = loader;
            if (currentLoader != null) {
                if (currentLoader.isPending() || currentLoader.isRunning()) {
                    // Cancels by writing the loader's state directly. loadPlaylist's isCancelled
                    // check then sees it.
                    currentLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        Playlist.PlaylistExpander tmpExp = expander;
        if ((tmpExp != null) && (tmpExp.isPending() || tmpExp.isRunning())) {
            tmpExp.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker. CANCEL is
        // therefore handled here rather than waiting in the queue behind the job it is meant to
        // stop.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                Playlist.PlaylistLoader currentLoader = loader;
                if(currentLoader != null) {
                    currentLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                Playlist.PlaylistExpander exp = expander;
                if (exp != null) {
                    exp.cancel();
                }
                stopSelf();
                // The CANCEL intent is still handed to the superclass, which queues it.
                // onHandleIntent ignores it.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.action.LOAD".equals(action)) {
                // Mark the status as "loading"
                setStatus(PlaylistStatus.LOADING);
                String name = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is one day. A value of zero or less turns off the
                // age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((name != null) && (!"".equals(name))) {
                    Playlist playlist = loadPlaylist(name, maxAgeMillis);
                    // The result is published only if nothing has cancelled the job. That means
                    // the service flag, the loader state, and any expander left over from an
                    // earlier EXPAND.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        // Loading hasn't been cancelled
                        if (playlist != null) {
                            // Loaded OK
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", name);
                            sendBroadcast(localIntent);
                        }
                        else {
                            // Couldn't load the playlist - send a failure broadcast
                            Intent localIntent = new Intent();
                            // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, goes out in the STATUS extra.
                            localIntent.setAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", name);
                            sendBroadcast(localIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(name, null);
                    }
                }
                else {
                    // No playlist name specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.action.EXPAND".equals(action)) {
                // Mark the status as "expanding"
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist toExpand = currentPlaylist;
                String id = null;
                if (toExpand != null) {
                    id = toExpand.id;
                    // Get arrays of songs and extract each item's details from the appropriate positions
                    int arrayId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleArrayId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrArrayId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeArrayId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean save = false;
                    String name = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // A null name also passes this test. In that case savePlaylist later rejects
                    // the name with ERROR_SAVING.
                    if (!"".equals(name)) {
                        // If we have a filename to save to, see if the save flag has been set
                        save = intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // This catches a CANCEL that arrived before any array was read. Cancellation
                    // during expand is caught by the isCancelled test further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    }
                    else if (toExpand != null) {
                        // Fetch the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that a CANCEL on the main
                            // thread can reach it through cancel().
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] pathArray = resources.getStringArray(arrayId);
                                String[] titleArray = resources.getStringArray(titleArrayId);
                                String[] descrArray = resources.getStringArray(descrArrayId);
                                String[] typeArray = resources.getStringArray(typeArrayId);
                                expander.title = toExpand.title;
                                expander.author = toExpand.author;
                                expander.description = toExpand.description;
                                expander.imageUrl = toExpand.imageUrl;
                                playlist = expander.expand(pathArray, titleArray, descrArray, typeArray).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a built playlist and discards it. If this
                    // intent built nothing, the test can also match an expander kept from an
                    // earlier intent.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        // Successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist
                                .id);
                            sendBroadcast(localIntent);
                        }
                        // The save comes after the EXPANDED broadcast, so receivers hear of the
                        // new playlist first and then get PLAYLIST_SAVED or an error.
                        if (save) {
                            // We've been told to save the playlist, so do so
                            savePlaylist(playlist, name);
                        }
                    }
                    else { // playlist == null -- (list has not been processed)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else { // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.action.SAVE".equals(action)) {
                // Mark the status as "saving"
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds right now. A null playlist or an empty name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }

    }

    /**
     * Returns the playlist only when the load succeeded and is recent enough; otherwise it returns
     * null and status records why. With the one-day default, a timestamp of 1,000 and a current
     * time of 86,402,000 give a diff of 86,401,000, which exceeds 86,400,000, so status becomes
     * STALE and null is returned. A timestamp later than now gives a negative diff and is also
     * treated as stale.
     */
    private Playlist loadPlaylist(final String name, final long maxAgeMillis) {
        Playlist rc = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so time spent loading does not count toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, name);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long diff = currentTime - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        rc = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException
                // extends IOException, so a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    /**
     * Replaces loader with one that wraps the playlist, which is why onDestroy checks for SAVING
     * before cancelling loader. Success broadcasts PLAYLIST_SAVED with the filename. An I/O
     * failure, or a null playlist, or a null or empty name, sets ERROR_SAVING and sends an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String name) {
        if ((playlist != null) && (name != null) && (!"".equals(name))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, name);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", name);
                    sendBroadcast(localIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(name, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
        }
    }

    /**
     * The STATUS extra is read from the status field, so setStatus must be called first, and every
     * caller here does that. The filename and playlist id are added only when they are not null,
     * so receivers must allow for either one being absent.
     */
    private void broadcastError(final String name, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev531164.app555919.Audio179814.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if (name != null) {
            localIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", name);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(localIntent);
    }

}
