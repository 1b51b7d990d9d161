/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A load reads a file through Playlist.PlaylistLoader,
 * checks its age and stores the result in the static current playlist. An expand takes that
 * current playlist plus four string-array resources, builds a new playlist with
 * Playlist.PlaylistExpander, stores it and can then save it. A save writes the current playlist to
 * a file. Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers. A cancel request is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks once its current step
 * returns.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands or saves a playlist
 */
public class Audio179850_PlaylistManager extends IntentService {
  /**
   * The LOAD, EXPAND and SAVE actions choose a branch in onHandleIntent, while the CANCEL action
   * takes effect in onStartCommand.
   */
  private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.action.SAVE";
  /**
   * Every broadcast is sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry the
   * status name under EXTRA_STATUS.
   */
  private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179850.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * These keys are read from incoming intents and reused as extras in outgoing broadcasts.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * This is static, so it is shared by the static accessors and by every instance of the service;
   * it is set before a result is broadcast so that receivers calling getCurrentPlaylist see the
   * new playlist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * This is volatile because onStartCommand writes it on the main thread while onHandleIntent
   * reads it on the worker; nothing here resets it, so it stays true for the life of this
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Each holds the most recently created expander or loader, so that a cancel or onDestroy can
   * reach work that is still running.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader fileStore;
  /**
   * This mirrors the last value written to preferences; broadcastError copies it into its error
   * broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio179850_PlaylistManager() {
    super("Audio179850_PlaylistManager");
  }

  /**
   * Return the currently loaded or expanded playlist
   *
   * @return playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Read the playlist from the given file; returns null if it is missing, stale or could not be read.
   * This call performs file i/o.
   *
   * @param filename name of file
   * @param maxAgeMillisecs maximum age of the stored playlist, 0 or less for no limit
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist;
    // A new loader replaces the old one on each load, so a cancel always reaches the loader for
    // the current file.
    fileStore = new Playlist.PlaylistLoader();
    if (fileStore == null) {
      playlist = null;
    } else {
      try {
        final long startSystime = System.currentTimeMillis();
        fileStore.load(this, filename);
        // if operation was not cancelled then transfer the playlist
        if (fileStore.isCancelled() || fileStore.hasFailed()) {
          playlist = null;
          if (fileStore.hasFailed()) {
            updateStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // The age is the start time minus the stored timestamp. With the default limit of
          // 86,400,000, a file stamped 90,000,000 ms before the start is stale, and a timestamp
          // later than the start (negative age) also counts as stale unless the limit is 0 or
          // less.
          final long elapsedMillisecs = startSystime - fileStore.timestamp;
          if (maxAgeMillisecs <= 0 || (elapsedMillisecs >= 0l && elapsedMillisecs <= maxAgeMillisecs)) {
            // read the playlist
            playlist = fileStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
          } else {
            // return null so the caller reloads
            playlist = null;
            updateStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fexc) {
        playlist = null;
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException exc) {
        playlist = null;
        exc.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status name from the same preferences file that updateStatus writes, returning
   * UNKNOWN when no status was ever stored; Enum.valueOf throws if the stored name is not a
   * PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Set the currently playing playlist
   *
   * @param playlist the playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast; in
   * every other case SAVING is set before the write, which stops onDestroy from cancelling this
   * loader partway through.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      updateStatus(PlaylistStatus.SAVING);
      fileStore = new Playlist.PlaylistLoader(playlist);
      if (fileStore != null) {
        try {
          fileStore.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          // return the result to the activity
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        } catch (IOException exc) {
          exc.printStackTrace();
          updateStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field is set first so that a following broadcastError reports the new value. commit()
   * writes synchronously, so the status can be read from preferences as soon as this returns.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // the status is also kept in preferences so other components can read it
    final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179850.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the current field, so callers must call updateStatus before this.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

  /**
   * These helpers read the status stored in preferences rather than the field, so any component
   * with a ContextWrapper can call them without a running instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * The loader is left alone while the status is SAVING so that a save is not abandoned halfway; a
   * pending or running expander is cancelled in every case.
   */
  @Override
  public void onDestroy() {
    // cancel any running loader or expander
    if (status != PlaylistStatus.SAVING
        && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
      fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the intent by calling an underlying method based on the action
   *
   * @param intent to parse, the intent contains the particular action and parameters
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored, since no action can be read from it.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // do not broadcast the results if the load was cancelled
          if (cancelled
              || (fileStore != null && fileStore.isCancelled())
              || (expander != null && expander.isCancelled())) {
            // Cancellation is checked only after loadPlaylist returns, so a cancel that comes late
            // replaces even a FRESH result with CANCELLED_LOADING and no playlist is published.
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                // return the result to the activity
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // store the current playlist before sending the intent
                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
              }
            } else {
              // return the result to the activity
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status that loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) tells the
              // receiver why no playlist came back.
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        // see if there is a playlist to expand
        final Playlist playlist;
        // This local shadows the static field, so the rest of this branch works on one snapshot of
        // the current playlist.
        final Playlist currentPlaylist = getCurrentPlaylist();
        String filename;
        if (currentPlaylist != null) {
          // read the playlist ID for error reporting
          final String playlistId = currentPlaylist.id;
          // read the params, they are *_RES_ID params
          final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename passes this test and is then
          // rejected by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          // check if a cancel was received
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            // use the current playlist to expand its metadata
            final Resources resources = getResources();
            if (resources == null) {
              playlist = null;
            } else {
              // The expander copies the id and title, and below the author, description, image URL
              // and link, so the expanded playlist keeps the source playlist's metadata.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander == null) {
                playlist = null;
              } else {
                final String[] fileArray = resources.getStringArray(filesId);
                final String[] titleArray = resources.getStringArray(titlesId);
                final String[] descriptionArray = resources.getStringArray(descriptionsId);
                final String[] trackTypeArray = resources.getStringArray(trackTypesId);
                expander.author = currentPlaylist.author;
                expander.description = currentPlaylist.description;
                expander.imageUrl = currentPlaylist.imageUrl;
                expander.link = currentPlaylist.link;
                // expand the playlist, else return null
                playlist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
              }
            }
          } else {
            playlist = null;
          }
          // The cancel check runs before the result check, so a cancel during expansion reports
          // CANCELLED_EXPANDING even when a playlist was built.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              // return the expanded playlist
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // store the current playlist before sending the intent
              setCurrentPlaylist(playlist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
            // before PLAYLIST_SAVED or the save error.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error broadcast carries
          // neither a filename nor an id.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // This saves whatever playlist the last load or expand stored in the static field.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancel is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread when the intent arrives, so a cancel takes effect while an
    // earlier intent is still being handled on the worker. The intent is still passed to super,
    // which queues it, and onHandleIntent does nothing for it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      // cancel any running loader or expander
      if (fileStore != null) {
        // The loader state is set to CANCELLED directly; the expander is cancelled through its
        // cancel() method.
        fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
