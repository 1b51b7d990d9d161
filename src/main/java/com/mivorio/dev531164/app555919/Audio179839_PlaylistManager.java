/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. The current playlist lives in a
 * static field shared with other components. The last status is persisted in private
 * SharedPreferences, so the static query helpers work without a service instance. onHandleIntent
 * dispatches on the action and reports each outcome as a broadcast carrying filename, status or
 * playlist-id extras. A CANCEL intent is acted on in onStartCommand on the main thread, setting
 * flags and cancelling helpers that the worker checks after each long step.
 */
package com.mivorio.dev531164.app555919;

import static com.mivorio.dev531164.app555919.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179839_PlaylistManager extends IntentService {

    /**
     * Shared by every service instance and by readers via getPlaylist and setPlaylist; it is
     * replaced only after a successful load or expansion.
     */
    private static Playlist _playlist;

    /**
     * Name of the preference file that holds the last status under PREF_STATUS.
     */
    private static final String PREFS = "com.mivorio.dev531164.app555919.Audio179839.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread; status mirrors the last setStatus call and feeds the
     * STATUS extra of error broadcasts.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Only ever set, to true, by a CANCEL intent; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getPlaylist() {
        return _playlist;
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and its age
     * passes the check; otherwise it returns null and leaves a status behind. Example with the
     * default one-day limit of 86,400,000 ms: a timestamp two hours old gives age 7,200,000, so
     * the result is FRESH. A timestamp from the future gives a negative age, so the result is
     * STALE. A maxAgeMillis of 0 or less skips the age test entirely.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before load, so the age is measured to the moment loading began.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                    } else {
                        setStatus(STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return playlist;
    }

    public Audio179839_PlaylistManager() {
        super("Audio179839_PlaylistManager");
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus val = UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            val = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, UNKNOWN.name()));
        }

        return val;
    }

    static void setPlaylist(Playlist value) {
        _playlist = value;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING. An IOException
     * also falls through to the error path, while success returns early after broadcasting
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, file);
                    setStatus(SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", file);
                    sendBroadcast(intent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from elsewhere sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences pref = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the error status first; the filename and playlist-id
     * extras are added only when non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        if (file!= null) {
            intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", file);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, as an expansion may be followed by a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled, so an in-progress save can run on; a
        // pending or running load is.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LOADING);
                String file = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (file != null && !"".equals(file)) {
                    Playlist loaded = loadPlaylist(file, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(file, null);
                        return;
                    }

                    if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before broadcasting, so receivers calling
                            // getPlaylist see the new one; the FRESH status from loadPlaylist
                            // stays.
                            _playlist = loaded;
                            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", file);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist expanded = null;
                // A local copy keeps the source fixed even if setPlaylist replaces the shared
                // field during expansion.
                Playlist playlist = _playlist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids must name string-array resources; an absent extra gives 0,
                    // which names no resource.
                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String file = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra is null, which also passes this test, so saving
                    // then depends only on the flag.
                    if (!"".equals(file)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is seeded with the current playlist's id, title and
                            // metadata, so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Catches a CANCEL that arrived during expand.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, which carries
                            // the new playlist's id.
                            _playlist = expanded;
                            broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, file);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(SAVING);
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(_playlist, intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so CANCEL takes effect while the worker is still busy
        // instead of waiting in its queue. The intent is still passed to super and later reaches
        // onHandleIntent, which ignores it.
        if (intent != null && "com.mivorio.dev531164.app555919.Audio179839.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; the resulting onDestroy also cancels any running load or
            // expansion.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
