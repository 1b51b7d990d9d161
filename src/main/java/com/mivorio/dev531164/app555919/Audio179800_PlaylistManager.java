/*
 * Runs playlist work on a background service thread, driven by intents whose action is LOAD,
 * EXPAND, SAVE or CANCEL. Every branch writes a status into private shared preferences under the
 * key "STATUS", which the static helpers read back for other components. Outcomes are reported
 * through broadcasts. A loaded or expanded playlist is kept in a static field that later EXPAND
 * and SAVE requests read. CANCEL is handled in onStartCommand: it raises a flag, cancels the
 * active loader or expander and stops the service.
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
 * onHandleIntent runs one queued intent at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the fields they share are volatile.
 */
public class Audio179800_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance of the service; it is assigned after a successful
	 * load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Kept in fields rather than locals so that a cancel arriving on the main thread can reach the
	 * loader or expander that is currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value persisted by writeStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only ever set to true, so once a CANCEL arrives it affects every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	
	public Audio179800_PlaylistManager() {
		super("Audio179800_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough, otherwise null
	 * with the reason recorded as status. A maxAge of zero or less turns the age check off.
	 * Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age is too
	 * large, so the status becomes STALE and the result is null. A timestamp later than now gives
	 * a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Captured before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing is read; a failure is recorded here, a cancel is reported by the caller
					if (loader.hasFailed()) writeStatus(PlaylistStatus.ERROR_LOADING);
					
				} else  {
					long age = now - loader.timestamp;
					
					if (maxAge<=0L || (age>=0L && age<=maxAge)) {
						
						playlist = loader.getPlaylist(this);

						writeStatus(PlaylistStatus.FRESH);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; in the other order this
				// branch could never be reached.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences name and key as writeStatus, or the two will not see each
		// other's values.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager", MODE_PRIVATE);
		if (settings!=null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success it writes SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
	 * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			
			writeStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					
					writeStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		// Unsuccessful if didn't break out of the above
		writeStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING because writeStatus updated the field on the
		// line just before.
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field before persisting so that a following broadcastError reports this status.
	 * commit writes synchronously, so the value is stored once this returns.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager", MODE_PRIVATE);
		if (settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor!=null) {
				editor.putString("STATUS", newStatus.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is whatever the field holds at call time, so callers write the new status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True for LOADING and also for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader that is saving is left to finish. Otherwise a running or pending loader is
	 * cancelled by setting its state directly, and a running or pending expander is cancelled
	 * whatever the status.
	 */
	@Override
	public void onDestroy() {
		
		// If not saving, the loader can be cancelled.
		if (status!=PlaylistStatus.SAVING) {
			
			if (loader!=null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander!=null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.action.LOAD".equals(action)) {
				
				// Written before the filename is checked, so isLoading reports true for the whole
				// request.
				writeStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				
				if (filename!=null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Any one of the flag, the loader or the expander being cancelled turns the
					// outcome into CANCELLED_LOADING, even when a playlist was read.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						
						// Broadcast after finished
						if (playlist!=null) {
							
							// Only broadcast on successful load
							if (playlist!=null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist without a cancel carries the status loadPlaylist
							// recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.action.EXPAND".equals(action)) {
				
				// The current playlist is the base for expansion, so a LOAD must have succeeded
				// earlier or setCurrentPlaylist must have been called.
				writeStatus(PlaylistStatus.EXPANDING);
				
				// Stays true until some outcome has been reported; it decides whether
				// ERROR_EXPANDING is sent at the end.
				boolean unsuccessful = true;
				
				Playlist expanding = currentPlaylist;
				if (expanding != null) {
					
					String existingPlaylistId = expanding.id;
					
					// Four string-array resource ids; each one defaults to 0 when the extra is
					// absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					Playlist playlist = null;
					
					String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanding.id);
						unsuccessful = false;
						
					} else {
						
						Resources resources = null;
						String[] filenamesArray = null;
						String[] titlesArray = null;
						String[] descriptionsArray = null;
						String[] trackTypesArray = null;
						
						if (expanding!=null && (resources = getResources())!=null) {
							
							expander = new Playlist.PlaylistExpander(expanding.id, expanding.title);
							
							if (expander!=null) {
								
								filenamesArray = resources.getStringArray(filesResId);
								titlesArray = resources.getStringArray(titlesResId);
								descriptionsArray = resources.getStringArray(descriptionsResId);
								trackTypesArray = resources.getStringArray(trackTypesResId);
								
								// Copies the playlist's details and modes, so the
								// expanded playlist keeps them.
								expander.description = expanding.description;
								expander.shuffleMode = expanding.shuffleMode;
								expander.author = expanding.author;
								expander.repeatMode = expanding.repeatMode;
								
								// expand receives the four arrays and build produces a new
								// playlist; the copied id and title come from the constructor.
								playlist = expander.expand(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								
							}
						}
					}
					
					
					// Final checks and broadcasts
					
					if (unsuccessful && expander!=null && expander.isCancelled()) {
						// An expander cancelled during expansion is reported as cancelled even if
						// build returned a playlist.
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
						
					} else {
						
						if (playlist!=null) {
							
							unsuccessful = false;
							
							writeStatus(PlaylistStatus.EXPANDED);
							
							if (playlist!=null) {
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaces the shared playlist, so later SAVE or EXPAND requests
								// use the expanded one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								sendBroadcast(broadcastIntent);
							}
							
							// In this case, still broadcast expanded even though saving to disk
							
							if (saveAfterExpanding) {
								// Runs after the expanded broadcast, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
						
						// Reached when no playlist was built, for example when getResources
						// returned null.
						if (unsuccessful) {
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlaylistId);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE works on the shared playlist; savePlaylist writes SAVING again itself when
				// its inputs are valid.
				writeStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, ahead of its queued onHandleIntent, so
	 * CANCEL takes effect here while earlier work may still be running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent!=null && "com.mivorio.dev531164.app555919.Audio179800.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This is called before onHandleIntent
			
			cancelled = true;
			
			if (loader!=null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			
			if (expander!=null)
				expander.cancel();
			
			// Stops the service, which makes onDestroy run its own cancellation checks.
			stopSelf();
		}
		
		// Every intent, CANCEL included, is still passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
