/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and rejects copies older than a maximum age, EXPAND builds a new playlist from the
 * current one plus four string-array resources and can save it, and SAVE writes the current
 * playlist. Each step records a PlaylistStatus in a field and in private shared preferences, so
 * other components can poll progress through the static getters. Results leave as broadcasts, and
 * the static currentPlaylist carries a loaded or expanded playlist into later EXPAND or SAVE jobs.
 * CANCEL is acted on in onStartCommand, on the main thread, by flagging the running loader or
 * expander.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio179863_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist=null;
	
	/**
	 * Mirrors the last value written by setStatus. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The expander and loader of the job in progress are kept in fields so that a CANCEL or
	 * onDestroy on the main thread can reach them.
	 */
	private volatile Playlist.PlaylistExpander expander=null;
	private volatile Playlist.PlaylistLoader playlistFile=null;
	/**
	 * Set only by a CANCEL intent; once set, a later LOAD in this instance reports
	 * CANCELLED_LOADING and an EXPAND stops before expanding.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the copy is
	 * fresh; otherwise it returns null and leaves the reason in the status (STALE, ERROR_LOADING
	 * or NOT_FOUND). A cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long nowTimeMilis = 0;
		long timeDiff = 0;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				// Example: with the default maximum of 86400000 and a saved timestamp 90000000 ms
				// earlier, timeDiff exceeds the maximum and the result is STALE.
				nowTimeMilis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					timeDiff = nowTimeMilis - playlistFile.timestamp;
					// a non-positive max age accepts any saved copy
					boolean isStale = (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis));
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status from the same preferences file that setStatus writes, so it works from any
	 * context even while the service is not running; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * This predicate and the two below each read the stored status afresh on every call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast. On success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the
	 * filename. An IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile != null) {
				
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saveDone = new Intent();
					saveDone.setAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveDone.addCategory(Intent.CATEGORY_DEFAULT);
					saveDone.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveDone);
					// Returning here keeps the success path from reaching the error status below.
					return;

				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus sees the new value before the caller sends any
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so every caller sets the failure status
	 * first. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(error);
	}
	
	/**
	 * The name passed to super is used for the worker thread. The system instantiates the service
	 * through this public no-argument constructor.
	 */
	public Audio179863_PlaylistManager() {
		super("Audio179863_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A running or pending loader is marked cancelled unless a save is under way, so a save in
	 * progress is not interrupted through the shared loader field.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
			
			if ("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before anything else, so isLoadingOrExpanding returns true for
				// the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns. A cancel from any source is
					// reported as CANCELLED_LOADING through an error broadcast, not as a
					// not-loaded broadcast.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadDone = new Intent();
								loadDone.setAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadDone.addCategory(Intent.CATEGORY_DEFAULT);
								// The status stays FRESH as set by loadPlaylist. A failed load
								// leaves the previous current playlist in place.
								currentPlaylist = loadedPlaylist;
								loadDone.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadDone);
							}
						} else {
							Intent loadDone = new Intent();
							loadDone.setAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadDone.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							loadDone.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
							loadDone.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadDone);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}					
			} else if ("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist loadedPlaylist = null;
				Resources res = null;
				String[] fileNames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				int fileNamesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				boolean flattenedPlaylistWasSaved = false;
				
				// The current playlist is read once, so a concurrent setCurrentPlaylist cannot
				// change the source partway through the job.
				Playlist current = currentPlaylist;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
				
					// The four resource ids default to 0; each one has to name a string array for
					// getStringArray to succeed.
					fileNamesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// Saving requires the flag to be true and the filename to be non-empty. A null
					// filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						flattenedPlaylistWasSaved = true;
					}
					
					if (!cancelled) {
						if (current != null) {
							res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (expander != null) {
									fileNames = res.getStringArray(fileNamesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									expander.author = current.author;
									expander.imageUrl = current.imageUrl;
									expander.description = current.description;
									expander.link = current.link;
									// The expander gets the current playlist's id and title plus
									// its author, image URL, description and link before the
									// arrays are expanded.
									loadedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					// The expander's cancel flag is checked first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if ( (expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (loadedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (loadedPlaylist != null) {
							Intent loadDone = new Intent();
							loadDone.setAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loadDone.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the optional save, so a
							// later SAVE intent writes the expanded version.
							currentPlaylist = loadedPlaylist;
							loadDone.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							sendBroadcast(loadDone);
						}
						if (flattenedPlaylistWasSaved) {
							// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(loadedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// Without a current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.action.SAVE".equals(action)) {
					// If no playlist is current or the filename is missing, savePlaylist ends with
					// ERROR_SAVING and an error broadcast.
					setStatus(PlaylistStatus.SAVING);
					String saveFilename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					savePlaylist(currentPlaylist, saveFilename);
			} else if ("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a job that is still
	 * running on the worker. The CANCEL intent is still passed to super, which queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;			
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
				
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
