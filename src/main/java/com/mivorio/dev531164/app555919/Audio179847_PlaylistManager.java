/*
 * Runs load, expand and save requests for one static current playlist on the IntentService worker
 * thread, handling them one at a time and reporting each outcome by broadcast. Each step writes a
 * PlaylistStatus both to a volatile field and to private shared preferences, so other components
 * can poll it through readStatus and the is… helpers without binding to the service. Loading reads
 * a file with a Playlist.PlaylistLoader and rejects it when it is older than a maximum age.
 * Expanding builds a new playlist from four string-array resources on top of the current one and
 * can save it afterwards. A cancel action is seen in onStartCommand before it is queued; it sets a
 * flag and cancels the active loader and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Loads, expands and saves playlists and reports the results by broadcast.
 */
public class Audio179847_PlaylistManager extends IntentService {

	// // // Intent Keys // // //

	private static final String INTENT_EXTRA = "com.mivorio.dev531164.app555919.PlaylistManager.extra";
	/**
	 * All extra keys share the INTENT_EXTRA prefix. onHandleIntent reads them from the start
	 * intent, and the broadcasts sent here write the filename, status and playlist id keys.
	 */
	private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA + ".FILENAME";
	private static final String INTENT_EXTRA_MAX_AGE = INTENT_EXTRA + ".MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA + ".FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA + ".TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCS_RES_ID = INTENT_EXTRA + ".DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TYPES_RES_ID = INTENT_EXTRA + ".TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA + ".SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA + ".STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA + ".PLAYLIST_ID";
	/**
	 * Every broadcast built in this class also adds CATEGORY_DEFAULT, so receivers filter on these
	 * actions together with that category.
	 */
	private static final String INTENT_BROADCAST = "com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast";
	private static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST + ".ERROR";
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST + ".PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST + ".PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST + ".PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST + ".PLAYLIST_EXPANDED";
	/**
	 * onHandleIntent dispatches on these actions. CANCEL is acted on in onStartCommand instead.
	 */
	private static final String INTENT_ACTION = "com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.action";
	private static final String INTENT_ACTION_LOAD = INTENT_ACTION + ".LOAD";
	private static final String INTENT_ACTION_EXPAND = INTENT_ACTION + ".EXPAND";
	private static final String INTENT_ACTION_SAVE = INTENT_ACTION + ".SAVE";
	private static final String INTENT_ACTION_CANCEL = INTENT_ACTION + ".CANCEL";
	
	// // // Preferences // // //
	
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev531164.app555919.Audio179847.PlaylistManager";
	/**
	 * setStatus stores the enum constant's name under this key, and readStatus turns it back into
	 * an enum.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with callers through the
	 * getter and setter. A successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore; 
	private volatile Playlist.PlaylistExpander playlistExpander; 
	/**
	 * Set by the cancel action on the main thread. Load and expand check it only after their work
	 * returns.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio179847_PlaylistManager() {
		super("Audio179847_PlaylistManager");
	}

	/**
	 * Read the PlaylistManager service's status from SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for any
		// stored string that is not a constant name, but setStatus only ever stores names.
		SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
        	status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return status;
	}

	/**
	 * Check the PlaylistManager service's status for loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// Reads the persisted value rather than the field, so any component with a ContextWrapper
		// can call it, even when the service is not running; it reflects the last committed
		// status.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the PlaylistManager service's status for saving or expanding 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the PlaylistManager service's status for expanding 
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get current playlist in service
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set current playlist in service
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone so the write can finish. Otherwise a pending or
		// running load is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			// Treat Saving as a sync operation, loading as asynchronous
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a request
		// that is still inside onHandleIntent. The cancel intent is still passed to super and
		// queued, and onHandleIntent does nothing with it.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel the store and the expander
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load the named playlist using this service.
	 * @return The new playlist or null if the playlist does not exist, is too old, or in the case of an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long time;
		boolean tooOld;

		// A fresh loader replaces the field on each call, so cancel and onDestroy act on the
		// current load.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				time = System.currentTimeMillis(); 
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Age is measured from a time read before the load began. With maxAge
					// 86,400,000 ms and a file timestamp 90,000,000 ms earlier, tooOld is true, so
					// the status becomes STALE and null is returned. A negative age, meaning a
					// timestamp in the future, also counts as too old.
					long age = time - playlistStore.timestamp;
					tooOld = age < 0 || age > maxAgeMillis;
					// A maxAgeMillis of zero or less turns off the age check, so any file that
					// loads becomes FRESH.
					if (maxAgeMillis > 0 && tooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save the given playlist to the named file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Error Broadcast Intent
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
				
		// The saving loader replaces playlistStore. onDestroy skips cancelling it while the status
		// is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Error Broadcast Intent
			broadcastError(filename, null);
		}
		
	}

	/**
	 * Set Playlist Status and save it to preferences
	 */
	private void setStatus(PlaylistStatus status) {	
		// The field is updated first, and commit writes synchronously, blocking the worker thread.
		// A readStatus call after setStatus returns therefore sees the new value.
		this.status = status; 
		
		SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Broadcast an Error Message
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller runs setStatus before this to report the
		// cause.
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			String filename;
			
			if (INTENT_ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				final String loadFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// 24 × 60 × 60,000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, 24 * 60 * 60000L);	// 24 Hour Default
				
				if (loadFilename != null && !"".equals(loadFilename)) {
					playlist = loadPlaylist(loadFilename, maxAge);
	
					// Cancellation is checked only after loadPlaylist returns. It can come from
					// the flag, the loader or the expander field.
					if (cancelled 
							|| (playlistStore != null && playlistStore.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Error Broadcast Intent
						broadcastError(loadFilename, null);
						
					} else if (playlist == null) {
						// Playlist Not Loaded Broadcast Intent
				        Intent loadIntent = new Intent();
				        loadIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
				        loadIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
				        loadIntent.putExtra(INTENT_EXTRA_FILENAME, loadFilename);
				        sendBroadcast(loadIntent);
					} else {
						// Playlist Loaded Broadcast Intent
						if (playlist != null) {
					        Intent loadIntent = new Intent();
					        loadIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before broadcasting, so a receiver can
							// fetch it at once with getCurrentPlaylist.
							currentPlaylist = playlist;
					        loadIntent.putExtra(INTENT_EXTRA_FILENAME, loadFilename);
					        sendBroadcast(loadIntent);
						}
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Error Broadcast Intent
					broadcastError(loadFilename, null);
				}

			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				// We assume this playlist is current and use the extra params to specify expansion parameters 
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, not from any playlist passed
				// in the intent.
				playlist = currentPlaylist;
				Resources res;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Missing resource id extras default to 0.
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Error Broadcast Intent
						broadcastError(null, playlist.id);

						return;
						
					} else if (playlist != null && (res = getResources()) != null) {
						
						// The expander takes the id and title, and the remaining metadata is
						// copied across. The arrays are passed as files, titles, descriptions,
						// track types, and build() produces the new playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}

					} else {
						playlist = null;
					}
					
					// The expander is checked for cancellation only after expand and build return,
					// ahead of the null check.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Error Broadcast Intent
						broadcastError(null, playlistId);
						
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Error Broadcast Intent
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Playlist Expanded Broadcast Intent
						if (playlist != null) {
					        Intent expandIntent = new Intent();
					        expandIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, which
							// carries only its id.
							currentPlaylist = playlist;
							expandIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
					        sendBroadcast(expandIntent);
						}
						if (save) {
							// The save runs synchronously in the same request. Its SAVED or
							// ERROR_SAVING status and broadcast follow the EXPANDED broadcast.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Error Broadcast Intent
					broadcastError(null, null);
				}

			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// Save the playlist

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current at the time. savePlaylist validates it and
				// the filename.
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
			
		}
	}
}
