package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while CANCEL is
 * caught in onStartCommand on the main thread, which is why the shared fields are volatile.
 */
public class Audio179798_PlaylistManager extends IntentService {
  /**
   * Static so the playlist outlives this service instance; EXPAND and SAVE act only on whatever a
   * previous LOAD or EXPAND left here.
   */
  private static Playlist cachedPlaylist = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audio179798_PlaylistManager() {
    super("Audio179798_PlaylistManager");
    return;
  }

  static Playlist getCachedPlaylist() {
    return cachedPlaylist;
  }

  /**
   * Returns null unless the file was read without error or cancellation and is fresh; the status
   * is left as STALE, NOT_FOUND or ERROR_LOADING to explain a null result.
   */
  private Playlist loadPlaylist(String externalFilePathName, long livePeriodMillis) {
    // loads the playlist stored in an external file (if it exists)

    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Taken before reading, so a slow read does not count toward the playlist's age.
        long timeInMillis = System.currentTimeMillis();

        // read the playlist file
        playlistLoader.load(this, externalFilePathName);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // check if the playlist has expired
          long ageInMillis = (timeInMillis - playlistLoader.timestamp);
          // A live period of zero or less disables expiry. A negative age means the stored
          // timestamp is in the future and is treated as stale; with the default of 86400000 ms, a
          // file saved 25 hours ago is stale.
          if ((livePeriodMillis > 0) && ((ageInMillis < 0) || (ageInMillis > livePeriodMillis))) {
            // the playlist is no longer fresh
            setStatus(PlaylistStatus.STALE);
          }
          else {
            // the playlist is readable and is fresh
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (!playlistLoader.isCancelled()) {
          // the loader reported a failure without throwing
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fileNotFoundEx) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioEx) {
        ioEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status from shared preferences, so other components can see it without a reference
   * to this service.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    // returns the last saved playlist status

    // read the last saved status from storage
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager", MODE_PRIVATE);
    if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
      // read the stored status
      status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setCachedPlaylist(Playlist playlist) {
    // saves the playlist into the application cache

    cachedPlaylist = playlist;
    return;
  }

  /**
   * On any failure, including a null playlist or a null or empty path, this ends with ERROR_SAVING
   * and an error broadcast; on success it returns early after the SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String externalFilePathName) {
    // saves the playlist in an external file

    if ((playlist != null) && (externalFilePathName != null) && !("".equals(externalFilePathName))) {
      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          // save the playlist to the external filepath, and set status accordingly
          playlistLoader.save(this, externalFilePathName);
          setStatus(PlaylistStatus.SAVED);

          // notify any receivers that the playlist has been saved
          Intent playlistSavedIntent = new Intent();
          playlistSavedIntent.setAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", externalFilePathName);
          sendBroadcast(playlistSavedIntent);
          return;
        }
        catch (IOException ioEx) {
          ioEx.printStackTrace();
        }
      }
    }

    // the playlist was not saved due to errors
    setStatus(PlaylistStatus.ERROR_SAVING);

    // fire a playlist error broadcast
    broadcastError(externalFilePathName, null);
    return;
  }

  /**
   * commit() writes synchronously so getStoredStatus sees the new value at once, even from another
   * component.
   */
  private void setStatus(PlaylistStatus newstatus) {
    // note, this is the only place where the status variable is set
    status = newstatus;

    // save the new status to storage
    SharedPreferences playlistSharedPrefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager", MODE_PRIVATE);
    if (playlistSharedPrefs != null) {
      SharedPreferences.Editor playlistSharedPrefsEdit = playlistSharedPrefs.edit();
      if (playlistSharedPrefsEdit != null) {
        // save the status and commit the transaction immediately
        playlistSharedPrefsEdit.putString("STATUS", newstatus.name());
        playlistSharedPrefsEdit.commit();
      }
    }
    return;
  }

  private void broadcastError(String filepathName, String playlist_id) {
    // broadcast a playlist manager error notification

    Intent playlistErrorIntent = new Intent();
    playlistErrorIntent.setAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.ERROR");
    playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status current at broadcast time, so setStatus must be called before this.
    playlistErrorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
    if (filepathName != null) {
      playlistErrorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filepathName);
    }
    if (playlist_id != null) {
      playlistErrorIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    }
    sendBroadcast(playlistErrorIntent);
    return;
  }

  static boolean isExpanding(ContextWrapper context) {
    // returns true if the stored status says the playlist is being expanded
    boolean expanding;

    PlaylistStatus status = getStoredStatus(context);
    expanding = (status == PlaylistStatus.EXPANDING);
    return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // returns true if the stored status says the playlist is being loaded or expanded
    boolean loadingOrExpanding;

    PlaylistStatus status = getStoredStatus(context);
    loadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    return loadingOrExpanding;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    // returns true if the stored status says the playlist is being saved or expanded
    boolean savingOrExpanding;

    PlaylistStatus status = getStoredStatus(context);
    savingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    return savingOrExpanding;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    return;
  }

  @Override
  public void onDestroy() {
    // A save already under way is allowed to finish so the file is not left half written.
    if (status != PlaylistStatus.SAVING) {
      if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        // cancel any ongoing load
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }

    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      // cancel any ongoing playlist expander
      playlistExpander.cancel();
    }

    super.onDestroy();

    return;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // only process non-null intents
    if (intent != null) {
      // the action is stored in the intent
      String action = intent.getAction();
      if ("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.action.LOAD".equals(action)) {
        // set the initial status
        setStatus(PlaylistStatus.LOADING);

        // load the playlist from the external file
        String externalFilePathName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
        // The default live period is one day, 86400000 ms.
        long extras_livePeriod = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        if ((externalFilePathName != null) && !("".equals(externalFilePathName))) {
          // load the playlist from the external file (if it is fresh)
          playlist = loadPlaylist(externalFilePathName, extras_livePeriod);

          // Any of the three cancel signals makes the load count as cancelled, even if a playlist
          // was returned.
          if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
            // broadcast either a playlist loaded or not loaded message
            if (playlist != null) {
              if (playlist != null) {
                // notify any receivers that the playlist has been loaded
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The cache is updated before the broadcast so receivers that call
                // getCachedPlaylist get the new playlist.
                cachedPlaylist = playlist;
                playlistLoadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", externalFilePathName);
                sendBroadcast(playlistLoadedIntent);
              }
            }
            else {
              // notify any receivers that the playlist has not been loaded
              Intent playlistNotLoadedIntent = new Intent();
              playlistNotLoadedIntent.setAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              playlistNotLoadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
              playlistNotLoadedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", externalFilePathName);
              sendBroadcast(playlistNotLoadedIntent);
            }
          }
          else {
            // playlist load has been cancelled, ignore the returned playlist
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(externalFilePathName, null);
          }
        }
        else {
          // the playlist was not loaded due to errors
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(externalFilePathName, null);
        }
      }
      else if ("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.action.EXPAND".equals(action)) {
        // set the initial status
        setStatus(PlaylistStatus.EXPANDING);

        // expand the playlist currently saved in memory
        Playlist playlist, currentPlaylist;
        currentPlaylist = getCachedPlaylist();
        String playlist_id, externalFilePathName;
        boolean saveAfterExpanding;
        if (currentPlaylist != null) {
          playlist_id = currentPlaylist.id;
          int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
          filesResourceId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResourceId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResourceId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResourceId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          externalFilePathName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
          // A null file name does not stop saveAfterExpanding from being true; savePlaylist then
          // fails and reports ERROR_SAVING.
          saveAfterExpanding = "".equals(externalFilePathName) ? false : intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // expand the playlist (in the background)
          playlist = null;
          // The flag is set by onStartCommand and is never reset, so every later intent handled by
          // this instance sees it.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null) {
            // obtain the resource strings for files, titles, descriptions and track types
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (playlistExpander != null) {
                // expand the playlist to have the same parameters as the cached playlist
                String[] playlist_files = resources.getStringArray(filesResourceId);
                String[] playlist_titles = resources.getStringArray(titlesResourceId);
                String[] playlist_descriptions = resources.getStringArray(descriptionsResourceId);
                String[] playlist_trackTypes = resources.getStringArray(trackTypesResourceId);
                // Copies the cached playlist's playback settings so the expanded playlist behaves
                // the same way.
                playlistExpander.description = currentPlaylist.description;
                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                playlistExpander.author = currentPlaylist.author;

                playlist = playlistExpander.expand(playlist_files, playlist_titles, playlist_descriptions, playlist_trackTypes).build();
              }
            }
          }

          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            // playlist expansion has been cancelled, ignore the returned playlist
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
          }
          else {
            if (playlist != null) {
              // record the playlist as "expanded"
              setStatus(PlaylistStatus.EXPANDED);

              if (playlist != null) {
                // notify any receivers that the playlist has been expanded
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the cache before the broadcast, and before any
                // save, which writes this same object.
                cachedPlaylist = playlist;
                playlistExpandedIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                sendBroadcast(playlistExpandedIntent);
              }
              if (saveAfterExpanding) {
                // save the expanded playlist in the specified file
                savePlaylist(playlist, externalFilePathName);
              }
            }
            else {
              // the playlist was not expanded due to errors
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlist_id);
            }
          }
        }
        else {
          // no playlist was cached, so nothing can be expanded
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.action.SAVE".equals(action)) {
        // set the initial status
        setStatus(PlaylistStatus.SAVING);

       // save the playlist currently saved in memory to an external file
        Playlist playlist;
        playlist = getCachedPlaylist();
        String externalFilePathName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, externalFilePathName);
      }
    }
    return;
  }

  /**
   * Runs on the main thread as each intent arrives, so a cancel takes effect while onHandleIntent
   * is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // a cancel request is handled here, since onHandleIntent() runs on a
    // worker thread and processes intents one at a time
    boolean doCancelPlaylist = (intent != null) && "com.mivorio.dev531164.app555919.Audio179798.PlaylistManager.action.CANCEL".equals(intent.getAction());
    if (doCancelPlaylist) {
      // cancel any ongoing load of the playlist
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      // cancel any ongoing playlist expander
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }

      // Stopping the service also triggers onDestroy, which cancels the loader and the expander
      // again unless a save is in progress.
      stopSelf();
    }

    // Even a CANCEL intent is passed on and queued, but onHandleIntent has no branch for it and
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
