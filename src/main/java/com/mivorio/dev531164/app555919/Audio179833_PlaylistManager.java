/*
 * Loads, expands and saves a playlist in the background, driven by LOAD, EXPAND, SAVE and CANCEL
 * intent actions. onHandleIntent handles each queued intent on the worker thread. Loading goes
 * through loadPlaylist, expansion builds a new playlist around the static loadedPlaylist from four
 * resource string arrays, and saving goes through savePlaylist. Every status change passes through
 * setStatus, which also writes it to shared preferences so the static readStatus, isLoading,
 * isExpanding and isSaving helpers can query it from any Context. Results go out as broadcasts,
 * and CANCEL is handled in onStartCommand so it can reach the loader or expander that is already
 * running.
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

public class Audio179833_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of getLoadedPlaylist
     * and setLoadedPlaylist; a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it on the main thread while the
     * worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read by the worker; nothing in this
     * class resets it to false.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the most recent loader, replaced by each load and each save, so that CANCEL and
     * onDestroy can reach whichever one is in progress.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio179833_PlaylistManager() {
        super("Audio179833_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise returns null and
     * leaves the reason in the status. With the default max age of 86,400,000 ms, a file stamped
     * 90,000,000 ms ago gives an age above the limit, so the result is STALE and null. A max age
     * of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge_millis) {
        Playlist playlist = null;

        // Assigned before load starts, so a CANCEL arriving mid-load can mark this loader
        // cancelled.
        storage = new Playlist.PlaylistLoader();
        if(storage != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request
                // rather than after a slow read.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                // Only continue if the loader was neither cancelled nor failed
                if(!storage.isCancelled() && !storage.hasFailed()) {
                    // Check for a playlist that is newer than
                    // the "maxAge" time in milliseconds
                    long age_millis = now - storage.timestamp;
                    // A negative age, meaning a timestamp in the future, counts as stale unless
                    // the age check is disabled.
                    if(maxAge_millis <= 0 || (age_millis >= 0 && age_millis <= maxAge_millis)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // When the loader was cancelled without failing, no status is set here and null is
        // returned; onHandleIntent then reports the cancellation through storage.isCancelled().
        return(playlist);
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; valueOf throws IllegalArgumentException
     * if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one setStatus writes, or the helpers would always
        // see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast. An IOException from save falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && filename.equals("") == false) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if(storage == null) {
                return;
            }
            try {
                storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast message that the playlist was saved
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                // Returning here keeps the ERROR_SAVING status and the error broadcast below from
                // running after a successful save.
                return;
            } catch(IOException ioex) {
                ioex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so when this returns, a readStatus from another component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Save the status in shared preferences so it can be read by the UI
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, which tells receivers which operation failed
     * and how; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        // Broadcast message that there was an error
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
        }
        if(id != null) {
            intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return(current == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // during an expansion.
        return(current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return(current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING ? true : false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write is not cut short; only a loader
        // that is still loading is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Let the load, expand or save run in the background
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAge_millis = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if(filename != null && filename.equals("") == false) {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAge_millis);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back. An expander left cancelled by an earlier
                    // EXPAND in this instance also counts.
                    if(cancelled == true || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null) {
                        // Broadcast message that the playlist failed to load
                        Intent failed_intent = new Intent();
                        failed_intent.setAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failed_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist last set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        failed_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                        failed_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(failed_intent);
                    } else if(playlist != null) {
                        // Broadcast message that the playlist was loaded
                        Intent loaded_intent = new Intent();
                        loaded_intent.setAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers calling getLoadedPlaylist
                        // see the new playlist; the status stays at FRESH.
                        loadedPlaylist = playlist;
                        loaded_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loaded_intent);
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                String playlistId = null;
                // A local copy keeps the whole expansion working on one playlist even if
                // setLoadedPlaylist replaces the static field meanwhile.
                final Playlist playlist = loadedPlaylist;
                if(playlist != null) {
                    playlistId = playlist.id;

                    // Any resource-ID extra that is missing defaults to 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if("".equals(filename) == false) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Expand the playlist
                    if(cancelled == true) {
                        // A cancel that arrived before expansion began skips the work, and the
                        // return also skips the result checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field before expand runs so CANCEL or onDestroy can
                            // cancel it during the work.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;

                                // The four arrays are passed in together as files, titles,
                                // descriptions and track types. build yields a new playlist that
                                // carries the metadata copied from the loaded one above.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation wins over success, so a playlist built by a cancelled expander
                    // is never published.
                    if((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(expandedPlaylist != null) {
                            // Broadcast message that the playlist was expanded
                            Intent expanded_intent = new Intent();
                            expanded_intent.setAction("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expanded_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expanded_intent);
                        }

                        if(saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.action.SAVE".equals(action)) {
                // The save works on loadedPlaylist, so without a prior LOAD, EXPAND or
                // setLoadedPlaylist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if("com.mivorio.dev531164.app555919.Audio179833.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
