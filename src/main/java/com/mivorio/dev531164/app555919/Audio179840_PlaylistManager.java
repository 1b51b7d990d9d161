package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev531164.app555919.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager -- loads, expands and saves Playlist objects
 * <p/>
 * The PlaylistManager loads, expands and saves Playlist objects on a separate thread. A running
 * action can be cancelled by sending the cancel action to the service.
 */
public class Audio179840_PlaylistManager extends IntentService {

    // The one and only playlist loaded or saved.
    // getPlaylist and setPlaylist are static, so other classes can use an already parsed Playlist
    // obtained from this service class without reparsing it.
    private static Playlist playlist;

    // The loader used to load a playlist from file or save it to file
    private volatile PlaylistLoader playlistFile;

    // The worker class that builds a playlist
    private volatile PlaylistExpander playlistBuilder;

    // Track status so that the current operation can be queried. This state is mirrored in the
    // PlaylistManager preferences so that it is readable from outside the service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Raise this to stop any ongoing processing as soon as possible
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread; all load, expand and save actions run
     * there one at a time, in arrival order.
     */
    public Audio179840_PlaylistManager() {
        super("Audio179840_PlaylistManager");
    }

    /**
     * Get the parsed and lazy-loaded playlist.
     *
     * @return the current playlist, or null if not yet loaded/created
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Convert the file with the given filename into a Playlist object.
     *
     * @param filename the name of the file to parse into a Playlist
     * @param fileLifeMilliseconds the maximum age of the file, or 0 or less for no limit
     * @return the newly loaded Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long fileLifeMilliseconds) {
        // Stays null on every path except a fresh load, so a stale, missing or unreadable file all
        // return null.
        Playlist result = null;

        // Replaces any earlier loader so onStartCommand and onDestroy stop only the current one.
        playlistFile = new PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }

        try {
            // Get the current time so we can see if the lazy-loaded playlist we're returning is fresh
            long now = System.currentTimeMillis();

            // Attempt to load the playlist from file
            playlistFile.load(this, filename);

            // A cancelled loader ends here with null and without touching the status, leaving
            // LOADING in place; a failed one sets ERROR_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // The load has been cancelled or interrupted
                if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Is the lazy-loaded playlist still fresh enough to use?
            // The age is the current time minus the file's timestamp
            long lifetime = now - playlistFile.timestamp;

            // Mark the playlist as stale if it is too old
            if (fileLifeMilliseconds > 0 && (lifetime < 0 || lifetime > fileLifeMilliseconds)) {
                // A timestamp in the future counts as stale too. With the default limit of
                // 86,400,000 ms, a file written 90,000,000 ms ago is stale and is not parsed at
                // all.
                setStatus(PlaylistStatus.STALE);
            } else {
                // Load the playlist
                result = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }

        } catch (FileNotFoundException fnfe) {

            // Caught before IOException because it is a subclass; swapping the order would report
            // a missing file as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioe) {

            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Get the current status of the PlaylistManager.
     *
     * @param context the context
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        // This preferences name and the "STATUS" key must match setStatus exactly, or readers see
        // UNKNOWN forever.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Load values from PLAYLIST_MANAGER preferences
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text names no
                // PlaylistStatus constant, so renaming an enum constant breaks readers of an older
                // stored value.
                retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retVal;
    }

    /**
     * Set the playlist.
     * <p/>
     * Useful if this class needs to be able to accept an externally loaded playlist
     * rather than loading playlists from file itself.
     *
     * @param p the playlist to use
     */
    static void setPlaylist(Playlist newPlaylist) {
        // The field is static and shared by every instance, with no synchronization, so readers on
        // other threads can see the old value.
        playlist = newPlaylist;
    }

    /**
     * Save the given playlist with the given filename.
     *
     * @param p the playlist to save
     * @param filename the filename to use for the save
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A bad argument still sends an ERROR broadcast, so listeners always hear back; the
        // filename extra is left out when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the save begins, because onDestroy checks for SAVING to let a running save
        // finish.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Send a broadcast notification that the playlist has been saved
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);

        } catch (IOException ioe) {

            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status and log it to shared preferences
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Save status to preferences so that the status can be queried -- even by an Activity
            // separate from the Service.
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows it is sent.
                ed.commit();
            }
        }
    }

    /**
     * Sends a broadcast to note that there was an error with the given filename
     * @param filename the filename, or null if it wasn't applicable
     * @param id the id of the playlist, or null, or it wasn't applicable
     */
    private void broadcastError(String filename, String id) {
        // Send a broadcast notification that the error has been encountered
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so callers must call setStatus first.
        broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, since an expand may end by saving.
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is never interrupted here; only the loader and the expander are stopped.
        if (status != PlaylistStatus.SAVING) {
            // Stop loading now, but only if not currently saving. Once saving has started allow the save to
            // complete before shutting down the service.
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()) ) {
                // Stop playlist loading immediately, shutting everything down
                playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Stop the playlist expander now
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            // The expander is always stopped, even during a save.
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * The main worker for the service. Handles the load, expand and save actions; cancellation is
     * handled in onStartCommand.
     *
     * @param intent the Intent passed via startService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set first, so LOADING stays stored even if the filename turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);

                // The default age limit of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when
                // the extra is missing; pass 0 or less to disable the limit.
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // If the playlist lifetime is not specified, use the default (1 day)
                final long fileLifeMilliseconds =
                        intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist, possibly lazy-loading it if set to do so
                    Playlist playlist = loadPlaylist(filename, fileLifeMilliseconds);

                    // See if outside conditions have cancelled the load
                    if (cancelled || ( (playlistFile != null && playlistFile.isCancelled() ) ||
                                       (playlistBuilder != null && playlistBuilder.isCancelled()) ) ) {
                        // Cancellation wins over a result: a playlist loaded just before the
                        // cancel is dropped and not published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {
                            // Load action successful
                            if (playlist != null) {

                                // Send a broadcast notification that the playlist is ready to be processed
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published before the broadcast is sent, so receivers that call
                                // getPlaylist see the new playlist.
                                setPlaylist(playlist);

                                // Associate this action with the loaded file
                                broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Send a broadcast notification that the playlist was not loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells the listener why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } // endif crucial task is cancelled
                } // endif file cannot be loaded because filename is empty/null value
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist already held in the static field, so a load or
                // setPlaylist must come first.
                final Playlist inPlaylist = playlist;
                if (inPlaylist != null) {
                    String playlistId = inPlaylist.id;

                    // A missing resource id defaults to 0, which makes getStringArray throw
                    // Resources.NotFoundException on this worker thread.
                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // A null filename still allows saving here, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // Once the cancelled flag is raised it is never cleared in this instance, so
                    // later expands are refused until the service is recreated.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (inPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            playlistBuilder = new PlaylistExpander(inPlaylist.id, inPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesCsv = resources.getStringArray(trackTypesResId);

                                // Copy the source playlist's metadata into the new one
                                playlistBuilder.author = inPlaylist.author;
                                playlistBuilder.imageUrl = inPlaylist.imageUrl;
                                playlistBuilder.description = inPlaylist.description;
                                playlistBuilder.link = inPlaylist.link;

                                // Create a stock playlist to return
                                expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypesCsv).build();
                            }
                        }
                    }

                    // Also sees an expander left over from an earlier intent, because the field is
                    // never reset.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expand action successful
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            // Send a broadcast notification that the playlist is ready to be processed
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before listeners are
                            // told.
                            playlist = expandedPlaylist;
                            // Associate this task with the id of the Playlist created
                            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        if (save) {
                            // Ensure the playlist has been saved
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

                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist; if it is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        } // endif intent has data
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so the cancel takes effect while the worker thread is
                // still busy with an earlier intent.
                cancelled = true;

                // If there is a playlist file loading, cancel it
                if (playlistFile != null) {
                    playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
                }
                // If there is a playlist builder, cancel it
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Stop the service now
                stopSelf();
            }
        }
        // The cancel intent is still queued afterwards; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    // Actions this IntentService can perform
     private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.action.CANCEL";
     private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.action.LOAD";
     private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.action.EXPAND";
     private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.action.SAVE";
}
