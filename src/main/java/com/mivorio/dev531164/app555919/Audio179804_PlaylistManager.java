/*
 * An IntentService that loads, expands, saves and cancels one shared playlist in response to
 * action intents, and reports each outcome as a broadcast. Load, expand and save run one at a time
 * on the service's worker thread through onHandleIntent. Cancel is handled in onStartCommand on
 * the main thread, so it can flag the running loader or expander without waiting in the queue
 * behind it. The playlist lives in a static field read by expand and save, so a load (or
 * setCurrentPlaylist) must come first. The status is kept in a volatile field and mirrored to
 * shared preferences, where the static helpers read it.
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

public class Audio179804_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the last status under the key STATUS, so other components can
	 * read it without reaching this service.
	 */
	public static final String
		PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager";

	public static final String
		INTENT_ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.action.LOAD",
		INTENT_ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.action.SAVE",
		INTENT_ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.action.EXPAND",
		INTENT_ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.action.CANCEL";
	
	public static final String
		INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_LOADED",
		INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_SAVED",
		INTENT_BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.ERROR";

	public static final String
		INTENT_EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
		INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID",
		INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
		INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
		INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
		INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		INTENT_EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";		
	
	/**
	 * 86400000 ms is 24 hours; it is used when a load intent carries no max-age extra.
	 */
	private static final long
		PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	
	public static final String 
		STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance; load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist
		currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader
		loader;
	private volatile Playlist.PlaylistExpander
		expander;
	/**
	 * Set only by a cancel intent, and checked by load and expand handling after their work
	 * returns.
	 */
	private volatile boolean
		cancelled;
	
	public Audio179804_PlaylistManager() {
		super("Audio179804_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only if the load neither failed nor was cancelled and the saved
	 * timestamp is within maxAgeMillis; otherwise it returns null, with the status set to STALE,
	 * NOT_FOUND or ERROR_LOADING. The loader is kept in the field so a cancel can reach it
	 * mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();				
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load skips this check and leaves the status at LOADING; the caller
				// then replaces it with CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					// Example: with a max age of 86400000, a file saved 3600000 ms ago gives
					// FRESH, and one saved 90000000 ms ago gives STALE; a negative difference
					// (timestamp in the future) is also STALE unless the max age is non-positive.
					long difference = now - lastModified;					
					// A non-positive max age means the saved playlist never goes stale
					if (maxAgeMillis <= 0L || (difference >= 0L && difference <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);							
					} else {
						setStatus(PlaylistStatus.STALE);
					}					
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
	 * Reads the persisted status rather than a live instance, and returns UNKNOWN when none was
	 * ever stored. Enum.valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status_ = Enum.valueOf(PlaylistStatus.class, prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status_;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success the status becomes SAVED and
	 * PLAYLIST_SAVED is broadcast; otherwise it becomes ERROR_SAVING and an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field; onDestroy sees the SAVING status and does not mark this
			// loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					saved = true;
	
					Intent intent = new Intent();
					intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);				
					intent.putExtra(INTENT_EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Covers both rejected inputs and an IOException from save.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value;
	 * the write blocks the calling thread.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);			
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status through getStatus, so they work from any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status_ = getStatus(contextWrapper);
		return status_ == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status_ = getStatus(contextWrapper);
		return status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status_ = getStatus(contextWrapper);
		return status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A pending or running loader is marked cancelled only when not saving, so an in-progress save
	 * is left to finish; the expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING) { 
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action)) {
				
				// Set before the filename check, so a missing filename still moves through LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A max age of zero or less in the intent turns off the staleness check.
				final long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist loaded just before a cancel is
					// dropped rather than published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent_ = new Intent();
							intent_.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							intent_.putExtra(INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(intent_);
						}
					} else {
						// The status extra tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						Intent intent_ = new Intent();
						intent_.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						intent_.addCategory(Intent.CATEGORY_DEFAULT);
						intent_.putExtra(INTENT_EXTRA_STATUS, status.name());
						intent_.putExtra(INTENT_EXTRA_FILENAME, filename);
						sendBroadcast(intent_);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);				
				
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					
					final String playlistId = playlist.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four ids
					// must be supplied.
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename still passes this test
					// and is rejected later in savePlaylist, which ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
	
					// Cancellation before expansion returns early, without touching the expander
					// or the current playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);											
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in the field so a cancel intent or onDestroy can interrupt the
							// expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source playlist's descriptive fields so the built
								// playlist keeps them.
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Cancellation takes precedence over any result the expander produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);					
						if (expandedPlaylist != null) {
							Intent intent_ = new Intent();
							intent_.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							intent_.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(intent_);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist, so the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when it rejects
				// the input.
				setStatus(PlaylistStatus.SAVING);
								
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				
				// Nothing more to do here, since onStartCommand already took care of it
				
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
	 * work is still running. The intent is still passed on to super, and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (INTENT_ACTION_CANCEL.equals(action)) {
			
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;					
				}
				if (expander != null) {					
					expander.cancel();
				}
				// Requests that the service stop; onDestroy then cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);		
	}

}
