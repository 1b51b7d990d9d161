/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions, and reports each outcome by broadcast. onHandleIntent
 * dispatches each action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from four
 * string-array resources on top of currentPlaylist, and SAVE or a flagged EXPAND goes through
 * savePlaylist. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. currentPlaylist is
 * static and is replaced after a successful load or expand. CANCEL is acted on in onStartCommand,
 * which runs on the main thread, so it can flag the loader and expander while the worker is busy.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179799_PlaylistManager extends IntentService {
	
	//=====================
	// Instance Components
	//=====================
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader and expander are volatile because onHandleIntent assigns them on the worker thread
	 * while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * service instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives any single service instance and is shared with callers
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	private static final String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179799.PlaylistManager";
	
	/**
	 * Returns a playlist only when it loaded and is fresh; otherwise it returns null and records
	 * why. A cancelled loader sets no status here, leaving the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off. Example with the one-day
					// default of 86400000: a timestamp 25 hours old gives age 90000000, which is
					// greater than the limit, so the status is STALE. A timestamp in the future
					// gives a negative age and is also treated as stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						// loaded but it is just too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// setStatus stores name(), so valueOf maps the stored string back to the same
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or an IOException, falls through to the error path below; success
	 * broadcasts PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		// Reached on invalid input or a failed save. The error broadcast carries the filename but
		// no playlist id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
   	 	
	}
	
	private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so getStatus sees the new value before any
    			// broadcast that follows is sent.
    			editor.commit();
    		}
    	}
    }

	/**
	 * Includes the current status, so one ERROR action lets a receiver tell load, expand, save and
	 * cancel failures apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//===========
	// Methods
	//===========
	public Audio179799_PlaylistManager() {
		super("Audio179799_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running loader is cancelled unless the status is SAVING, so a save in progress is left
		// to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				if (filename == null || "".equals(filename)) {
					// we've got a bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
					Intent broadcast = null;
					// Cancellation is checked after loadPlaylist returns, so a load that was
					// cancelled midway is reported as CANCELLED_LOADING even though the result is
					// null.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// this showed an intent to cancel, so no
						// point continuing to prepare the playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result == null) {
						broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					}
					else if (result != null) {
						broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// loadPlaylist has already set FRESH, so only the shared playlist needs
						// updating here.
						currentPlaylist = result;
						broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					}
					
					if (broadcast != null) {
						sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static reference, so a setCurrentPlaylist call during
				// expansion does not change the base used by this run.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					Playlist result = null;
					int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename still passes this test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) 
							&& intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A CANCEL that arrived before this intent was handled stops the expansion
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] filesList = resources.getStringArray(filesResId);
								String[] titlesList = resources.getStringArray(titlesResId);
								String[] descriptionsList = resources.getStringArray(descriptionsResId);
								String[] trackTypesList = resources.getStringArray(trackTypesResId);
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								// The expander copies the base playlist's metadata, then expand
								// consumes the four parallel arrays and build produces the new
								// playlist.
								result = expander
										.expand(filesList, titlesList,
												descriptionsList, trackTypesList)
										.build();
							}
						}
					}
					
					// A cancellation during expansion takes priority over any result that build
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", result.id);
						sendBroadcast(broadcast);
						
						// The save happens only after EXPANDED has been broadcast, so a save
						// failure follows and does not replace the expansion notice.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
				}
				else {
					// EXPAND needs a playlist that was loaded or set beforehand; without one, the
					// error has neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, so this only matters if it returns before
				// doing so.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this cancel
			// reaches work that onHandleIntent is already doing.
			if ("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels again any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
	    // The CANCEL intent is still passed to the superclass, so it is queued and later reaches
	    // onHandleIntent, where it does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
