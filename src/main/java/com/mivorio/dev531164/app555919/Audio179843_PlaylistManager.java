/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome by broadcast. A load or an expansion stores its
 * result in a static field, so a later EXPAND or SAVE intent works on whatever playlist the last
 * successful step left there. Each step records a status in a volatile field and in private shared
 * preferences, which other components read through the static query methods. A CANCEL intent is
 * handled in onStartCommand before it is queued, and flags any loader or expander that is running.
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

public class Audio179843_PlaylistManager extends IntentService {
	/**
	 * Loader for the current load or save. It is replaced on each loadPlaylist and savePlaylist
	 * call, and is also read on the main thread by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent. It is checked after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static so the playlist outlives this service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio179843_PlaylistManager() {
		super("Audio179843_PlaylistManager");
		// This sets only the in-memory status; preferences keep the last stored status until
		// setStatus is next called.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so checking CANCEL here reaches a load or
		// expansion already running on the worker thread instead of queueing behind it.
		if(intent != null && "com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Try to stop the current operation.
			if(playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander != null) expander.cancel();
			this.stopSelf();
		}
		// The super call still queues the intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Try to stop the current operation.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist specified
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist returned despite a
					// cancel is dropped and reported with CANCELLED_LOADING.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Playlist load cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Playlist load done. Report the result.
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist already see it; the status stays FRESH from
								// loadPlaylist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// Report an error loading the playlist.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
				else {
					// The filename is bad. Broadcast an error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the current playlist using the track resource arrays.
				
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null) {
					// Kept so that error broadcasts name the source playlist.
					String orgPlaylistId = currentPlaylist.id;
					
					Playlist expandedPlaylist = null;
					// Each id names a string array resource; 0 is used when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty destination disables saving; a null one falls through to the flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(destFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						// Playlist expansion cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null) {
						Resources resources = this.getResources();
						if(resources != null) {
							// Expand the current playlist.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null) {
								String[] urls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it.
								Playlist.PlaylistExpander expand = expander;
								expand.description = currentPlaylist.description;
								expand.link = currentPlaylist.link;
								expand.author = currentPlaylist.author;
								expand.imageUrl = currentPlaylist.imageUrl;
								expandedPlaylist = expand.expand(urls, titles, descriptions, trackTypes).build();
							}
							
						}
					}
					// As with loading, a cancel wins over any result the expander produced.
					if(expander != null && expander.isCancelled()) {
						// Playlist expansion cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orgPlaylistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion first; savePlaylist then moves the status to SAVING and then
						// to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) savePlaylist(expandedPlaylist, destFilename);
					}
					else {
						// Report an error expanding the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, orgPlaylistId);
					}
				}
				else {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Save the current playlist to the file specified
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever getCurrentPlaylist holds; with nothing loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if("com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader is stored in the field before load runs, so a CANCEL can set its state
		// mid-load.
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load that did not fail sets no status and leaves LOADING; the
				// caller's cancel check then reports it.
				if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// loading was cancelled or ended by error
					if(playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = now - playlistFile.timestamp;
					// For example, with a max age of 86,400,000 and a timestamp 1,000 ms before
					// now, the age is 1,000 and the playlist is FRESH. A timestamp after now gives
					// a negative age and STALE, unless the max age is 0 or less, which accepts any
					// age.
					if(maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						// Read it if the max age is unlimited or the age is not negative and not too old.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The do/while(false) lets each failure break to the shared error report below, while a
		// successful save returns early.
		do {
			if(playlist == null || filename == null || "".equals(filename)) break;
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, so onDestroy leaves this save running.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile == null) break;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		} while(false);
		// Report an error saving the playlist.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the stored status is current before any broadcast that
		// follows and before getStatus is called elsewhere.
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if(ed != null) {
				ed.putString(SPK_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this call, since its name is sent as the error reason.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE); 
		if(sp != null && sp.contains(SPK_STATUS)) 
			status = PlaylistStatus.valueOf(sp.getString(SPK_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING also counts as saving, since an expansion can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Called by the service after a successful load or expansion; other classes in the package
		// can also replace the playlist.
		currentPlaylist = playlist;
	}
	
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev531164.app555919.Audio179843.PlaylistManager";
	private static final String SPK_STATUS = "STATUS";
	/**
	 * Extra keys use a different prefix from the action strings, so callers must use these exact
	 * constants.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Only ACTION_PLAYLIST_LOADED is public; the other broadcast actions are visible only within
	 * the package.
	 */
	static final String ACTION_ERROR = "com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179843.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
