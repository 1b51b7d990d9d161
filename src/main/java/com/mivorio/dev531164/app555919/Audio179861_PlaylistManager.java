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
 */
public class Audio179861_PlaylistManager extends IntentService {
  /*
   IMPLEMENTATION NOTE: The current Playlist is kept in a single static field for the entire application.
   
   That means that if a Playlist changes (is loaded or expanded) then other components will need to ask
   PlaylistManager for the updated Playlist.
   
   PlaylistManager runs as a separate service and supports the following actions:
   
   * LOAD: Load the specified .playlist file into the current playlist object.
           filename - name of file to load
           maxAgeInMilliseconds - how old .playlist file can be to read it OK, otherwise consider it is 
                                  stale and do not load it (0 or less means no limit)
   * EXPAND: Expand the current Playlist object. Be sure to LOAD before doing this!
             filesResId - string-array resource id with the files of the Playlist
             descriptionsResId - string-array resource id containing a description for each MediaItem
             titlesResId - string-array resource id containing a title for each MediaItem
             trackTypesResId - string-array resource id defining type of each MediaItem
             filename - if saveAfterExpanding is true, the Playlist object will be saved with this filename
             saveAfterExpanding - if true, save the Playlist object after an expansion
   
   * SAVE: Save the current Playlist object.
           filename: name of file to save current Playlist object in
   
   * CANCEL: Cancel a running load or expansion and stop the service.
           
   Listen for the following broadcasts to respond in some way to these actions:
   
   * PLAYLIST_LOADED: Playlist object was loaded successfully.
   * PLAYLIST_NOT_LOADED: No Playlist object was loaded; the STATUS extra tells why.
   * PLAYLIST_SAVED: Playlist object was saved successfully.
   * PLAYLIST_EXPANDED: Playlist object was expanded successfully.
   * ERROR: Broadcast when there is an error or a cancel while loading, saving or expanding
  */
  public static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms; this fits in an int, so the int product does not overflow
   * before widening to long.
   */
  public static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // one day in milli-seconds

  private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app555919.Audio179861.PlaylistManager";
  private static final String PREFERENCE_STATUS = "STATUS";

  /**
   * Held in a static field, so the Playlist outlives this service instance and is shared by every
   * component in the process; the service only replaces it after a successful load or expansion.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
   * is never reset, so it covers the rest of this service instance.
   */
  private volatile boolean cancelled;
  
  private volatile Playlist.PlaylistLoader fileStore = null; // used to load or save Playlist object

  private volatile Playlist.PlaylistExpander expander = null; // used to expand Playlist Object
  
  /**
   * The in-memory copy of the last status; updateStatus also writes it to preferences so other
   * components can read it after this service is gone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * A constructor is required, and must call the super {@link IntentService#IntentService(String)}
   * constructor with a name for the worker thread.
   */
  public Audio179861_PlaylistManager() {
    super("Audio179861_PlaylistManager");
  }

  /**
   * Helper method to return the currentPlaylist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Helper method to load a Playlist from a file.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist loadedPlaylist = null;
    fileStore = new Playlist.PlaylistLoader();
    // A constructor never returns null, so this check always passes.
    if (fileStore != null) {
      try {
        // The time is taken before open() so that the time spent opening the file does not count
        // toward the Playlist's age.
        long currentTime = System.currentTimeMillis();
        fileStore.load(this, filename);
        // If open() cancelled without throwing, no status is set here, so onHandleIntent reports
        // the cancel; a failure without throwing is reported as ERROR_LOADING.
        if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
          // make sure Playlist is not too old
          long ageMilliseconds = currentTime - fileStore.timestamp;
          // A max age of 0 or less disables the check. A negative age, meaning a timestamp in the
          // future, counts as stale. Example: a max of 86,400,000 with an age of 90,000,000 gives
          // STALE.
          if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
            loadedPlaylist = fileStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
          } else {
            // Playlist is too old - do not load it
            updateStatus(PlaylistStatus.STALE);
          }
        } else if (fileStore.hasFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * Helper method to set the current Playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Helper method to save a Playlist to a file.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    // can only save if there is something to save to
    if (playlistToSave != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      // This replaces any loader left over from a load, so a later cancel targets the save.
      fileStore = new Playlist.PlaylistLoader(playlistToSave);
      if (fileStore != null) {
        try {
          fileStore.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          Intent intent =  new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(intent);
          return;
        } catch (IOException ex) {
          ex.printStackTrace();
          // fall through to broadcast ERROR
        }
      } else {
        // This branch cannot run, because a new object is never null.
        return;
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Helper method to update status and save it to preferences.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFERENCE_STATUS, newStatus.name());
        // commit() writes synchronously, so a status read right after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * Helper method to broadcast an error.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent =  new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status must be set before this is called, because the ERROR broadcast reports whatever
    // status is current.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(errorIntent);    
  }
  
  /**
   * Read PlaylistStatus from preferences.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name no longer matches a
      // PlaylistStatus constant.
      returnStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return returnStatus;
  }
  
  /**
   * Accessor method to see if we are currently expanding a Playlist.
   */
  static boolean isExpanding(ContextWrapper context) {
    // The status comes from preferences, so a status left behind by a service that was killed
    // mid-operation can still report as busy.
    PlaylistStatus wasStatus = readStatus(context);
    return (wasStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Accessor method to see if we are currently loading or expanding a Playlist.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean returnBusy = false;
    PlaylistStatus wasStatus = readStatus(context);
    if (wasStatus == PlaylistStatus.LOADING || wasStatus == PlaylistStatus.EXPANDING) {
      returnBusy = true;
    }
    return returnBusy;
  }
  
  /**
   * Accessor method to see if we are currently saving or expanding a Playlist.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean returnBusy = false;
    PlaylistStatus wasStatus = readStatus(context);
    if (wasStatus == PlaylistStatus.SAVING || wasStatus == PlaylistStatus.EXPANDING) {
      returnBusy = true;
    }
    return returnBusy;
  }
  
  /* (non-Javadoc)
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /* (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // cancel loading or expanding
    if (status != PlaylistStatus.SAVING) {
      // If the manager is loading then tell loader to stop
      if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
        fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    // If the manager is expanding then tell expander to stop
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
        Playlist loadedPlaylist = null;
        if (filename != null && !"".equals(filename)) {
          loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
          // Any of the three cancel sources turns a load into CANCELLED_LOADING, even if the file
          // was read.
          if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared Playlist is replaced before the LOADED broadcast, so receivers that
              // call getCurrentPlaylist see the new one.
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(loadedIntent);
            }
          } else {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason set by loadPlaylist, for example STALE or NOT_FOUND.
            loadedIntent.putExtra(EXTRA_STATUS, status.name());
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
          }
        } else {
          // no filename to load from
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // work on the playlist that is current now, even if currentPlaylist changes meanwhile
        Playlist playlistToExpand = currentPlaylist;
        // first make sure there is a playlist to expand
        if (playlistToExpand != null) {
          String currentPlaylistId = playlistToExpand.id;
          // filesResId is required extra in Intent
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          // titlesResId is required extra in Intent
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          // descriptionResId is required extra in Intent
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          // trackTypesResId is required extra in Intent
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          // filename and save after expanding are optional
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null filename passes this test, so saving is still governed by the flag;
          // savePlaylist then rejects the null name.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // check for cancel before doing something expensive
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else {
            if (playlistToExpand != null) {
              // create expander
              Resources resources = getResources();
              if (resources != null) {
                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                if (expander != null) {
                  // get string arrays from resources
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // transfer extra properties from the playlist to the new playlist
                  expander.description = playlistToExpand.description;
                  expander.author = playlistToExpand.author;
                  expander.link = playlistToExpand.link;
                  expander.imageUrl = playlistToExpand.imageUrl;
                  // do the expansion
                  Playlist.PlaylistExpander returnedExpander = expander.expand(files, titles, descriptions, trackTypes);
                  expandedPlaylist = returnedExpander.build();
                }
              }
            }
          }
          
          // A cancel during expand() wins over its result, so the current Playlist is left
          // unchanged.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if (expandedPlaylist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            // The current Playlist is replaced before the EXPANDED broadcast and before the
            // optional save, which is given the same object.
            currentPlaylist = expandedPlaylist; // change current playlist to expanded one
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // fall through to broadcast ERROR
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else {
          // fall through to broadcast ERROR
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancel is handled in onStartCommand()
      }
    }
  }

  /* (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, so a cancel can take effect while onHandleIntent is
    // still busy with the queued work.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // handle cancel of any current operation
      cancelled = true;
      
      // try to get the loader or expander to cancel itself in case that's what is running
      if (fileStore != null) {
        // This sets the loader state directly rather than calling a method, even while a save is
        // running.
        fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      
      // stop the service
      stopSelf();
    }
    // The super call still queues the CANCEL Intent for onHandleIntent, where it is ignored.
    return super.onStartCommand(intent, flags, startId);
  }
  
}
