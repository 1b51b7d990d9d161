/*
 * Runs playlist work on an IntentService worker thread: loading a file, expanding the current
 * playlist from string-array resources, and saving it. The process-wide current playlist lives in
 * a static field that a successful load or expand replaces. Each status change is also written to
 * private SharedPreferences, so other components can poll progress through the static helpers
 * without binding. Results go out as broadcasts, and the CANCEL action is handled in
 * onStartCommand as the intent arrives, flagging this instance and cancelling any running loader
 * or expander.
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

public class Audio179853_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; only a successful load or expand, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by onStartCommand and read by the worker; it is never reset, so later load and expand
	 * requests handled by this instance are treated as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored string must be a PlaylistStatus
	 * name, as setStatus writes it, because valueOf rejects any other text.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179853.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}


	public Audio179853_PlaylistManager() {
		super("Audio179853_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader holds the playlist being written, so it is left alone; in other
		// states a running or pending loader is cancelled by setting its state directly.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
					// A cancel from any of three sources wins over a loaded playlist, so the
					// current playlist is not replaced after cancellation.
					if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastLoaded = new Intent();
								broadcastLoaded.setAction("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastLoaded.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastLoaded);
							}
						} else {
							// The status extra carries what loadPlaylistFile recorded, such as
							// STALE or NOT_FOUND.
							Intent broadcastNotLoaded = new Intent();
							broadcastNotLoaded.setAction("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastNotLoaded.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
							broadcastNotLoaded.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist!=null) {
					String playlistId = playlist.id;
					// A missing extra yields resource id 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String newFilename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!cancelled && playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title; the
							// metadata copied below keeps the rest in the built playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								// The four arrays are passed in order: files, titles,
								// descriptions, track types.
								Playlist.PlaylistExpander completed = expander.expand(files, titles, descriptions, trackTypes);
								playlist = completed.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// A cancel that arrives while expanding is caught here even if build returned
					// a playlist.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// When saving follows, savePlaylist overwrites EXPANDED with SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastExpanded = new Intent();
							broadcastExpanded.setAction("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastExpanded.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastExpanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, newFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// Saves whatever is current; with no current playlist, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.action.CANCEL".equals(action)) {
				// ignore, it's handled in onStartCommand
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status, so receivers can tell which phase failed;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastNotLoaded = new Intent();
		broadcastNotLoaded.setAction("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.ERROR");
		broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastNotLoaded.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastNotLoaded.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastNotLoaded.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastNotLoaded);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs as the intent arrives, not in the queue, so the flag and the cancel calls
			// reach work already in progress; super is still called, which queues CANCEL, where
			// onHandleIntent ignores it.
			if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179853.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail leaves the status as LOADING and returns
				// null.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
				} else {
					long age = now - loader.timestamp;
					// Example: with the 24 h default, a timestamp 25 h old gives age 90000000 >
					// 86400000, so STALE and null; a timestamp in the future is also STALE, and a
					// max age of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age<0 || age> maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the general IOException, so a missing
				// file reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Replaces the loader field with one wrapping this playlist, which onDestroy then skips while
	 * the status is SAVING. Success returns early; null or empty input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastDownloaded = new Intent();
					broadcastDownloaded.setAction("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastDownloaded.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastDownloaded);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
