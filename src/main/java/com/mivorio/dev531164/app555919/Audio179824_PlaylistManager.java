/*
 * Loads, expands and saves playlists on the IntentService worker thread, keeping the result in a
 * static current playlist and reporting progress through a status persisted in SharedPreferences
 * plus broadcasts. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND
 * rebuilds the current playlist from four string-array resources and may then call savePlaylist,
 * and SAVE writes the current playlist. Every step goes through setStatus, so other components can
 * poll getStatus and its helpers from any ContextWrapper. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags and cancels the active loader or expander, and
 * onHandleIntent checks those flags after the work to choose between success and cancelled
 * broadcasts.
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

public class Audio179824_PlaylistManager extends IntentService {
	private static final String PL_MAN_PREFS = "com.mivorio.dev531164.app555919.Audio179824.PlaylistManager";
	private static final String PL_MAN_PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Static so the result outlives this service instance and can be read or replaced through the
	 * static accessors by other components in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent but read from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared here, so once set it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelRequested;
	
	public Audio179824_PlaylistManager() {
		super("Audio179824_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored value comes from setStatus as
	 * an enum name, so renaming a PlaylistStatus constant would make valueOf throw on an older
	 * stored string.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PL_MAN_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PL_MAN_PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PL_MAN_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written, so it is left alone; otherwise a
		// running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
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

			if ("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.action.LOAD".equals(action)){
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; a value of zero or less disables the
				// staleness check in loadPlaylist.
				final long maxAgeMs = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				Playlist pl = null;
				
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMs);
					
					// Success needs no cancel flag and neither worker cancelled; expander may
					// still be left over from an earlier EXPAND in this same instance.
					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (pl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load, before the
							// broadcast, so receivers that read it see the new playlist.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.action.EXPAND".equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist pl = null;
				
				// Snapshot taken so a concurrent setCurrentPlaylist cannot change the playlist
				// partway through expanding.
				Playlist currPl = currentPlaylist;
				
				if (currPl != null){
					String id = currPl.id;
					// Missing resource extras default to 0, which getStringArray cannot resolve,
					// so all four arrays must be supplied.
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int namesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// A null filename still yields true here, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean save =
						!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, currPl.id);
						return;
					} else {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currPl.id, currPl.title);
							if (expander != null) {
								final String[] paths = res.getStringArray(filesResId);
								final String[] names = res.getStringArray(namesResId);
								final String[] descs = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = currPl.description;
								expander.imageUrl = currPl.imageUrl;
								expander.author = currPl.author;
								expander.link = currPl.link;
								
								// expand fills the expander from the four parallel arrays, and
								// build produces the new playlist that replaces the current one.
								pl = expander.expand(paths, names, descs, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked first, so a cancel during expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (pl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so receivers get that
						// broadcast before the status moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						if (save) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
				
			} else if ("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.action.SAVE".equals(action)){
				setStatus(PlaylistStatus.SAVING);
				
				Playlist currPl = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// With no current playlist or no filename, savePlaylist sets ERROR_SAVING and
				// broadcasts the error.
				savePlaylist(currPl, filename);
			} else if ("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.action.CANCEL".equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try{
				// The time is taken before loading, so file age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMs 86400000 and a timestamp 90000000 ms before now,
					// fileAge exceeds the limit, so the status becomes STALE and null is returned.
					long fileAge = now - loader.timestamp;
	
					// a positive max age marks older (or future-dated) files as stale
					if (maxAgeMs > 0 && (fileAge < 0 || fileAge > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// loader now refers to the saver, so a CANCEL arriving in onStartCommand sets this
			// saver's state.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel can reach a
			// loader or expander while the worker is still busy with it.
			if ("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PL_MAN_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PL_MAN_PREFS_STATUS_KEY, newStatus.name());
				// commit writes synchronously, so getStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179824.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so callers set the failure status before
		// broadcasting.
		broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
