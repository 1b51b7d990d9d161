/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome with a broadcast. Every step
 * writes its status to private shared preferences, so other components can query progress through
 * the static helpers without holding the service. The loaded or expanded playlist is kept in a
 * static field that the expand and save actions read back. A cancel intent is caught in
 * onStartCommand on the main thread, where it sets a flag and cancels the active loader or
 * expander that the worker checks once its step returns.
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

public class Audio179844_PlaylistManager extends IntentService {
	
	/**
	 * Last status written by setStatus; broadcastError reads it for the STATUS extra. It is
	 * volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance. It is replaced only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader of the current load or save, replaced on each one. onStartCommand and onDestroy mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL intent. A new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	public Audio179844_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio179844_PlaylistManager");
    }
	
	// The currently loaded playlist, or null if there isn't one yet.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// The status of the playlist manager.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when the STATUS key is absent. setStatus stores enum names, so valueOf
		// can map the stored string back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Lets other classes supply the playlist that EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio179844_PlaylistManager.currentPlaylist = playlist;
	}
	
	// Load a playlist file
	private Playlist loadPlaylist(String fileName, long maxAgeMS) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try
			{
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					
					// Example: with the default maxAgeMS of 86,400,000 and a timestamp 30 hours
					// old, diff is 108,000,000, which is larger, so the status is STALE and null
					// is returned. A negative diff, a timestamp in the future, also counts as
					// stale, and maxAgeMS of zero or less turns the age check off.
					long diff = now - playlistFile.timestamp;
					if(maxAgeMS > 0 && (diff < 0 || diff > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// On a cancelled read without an exception the status stays LOADING and null is
				// returned.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// Save a playlist to a file. A null playlist or an empty file name is reported as a save error.
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// Set here as well because the expand path reaches this method with EXPANDED as its
			// status.
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field; onDestroy leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Notify all.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	// Set the current status of the playlist manager.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Same preference file and key that getStatus reads. commit writes synchronously, so a
		// read after this call sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}
	
	// Send a broadcast error message.
	private void broadcastError(String fileName, String playlistId) {
		// Notify all.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before.
		broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	// Helper methods for status inquiries, based on the persisted status
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistManagerStatus = getStatus(context);
		return playlistManagerStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistManagerStatus = getStatus(context);
		return playlistManagerStatus == PlaylistStatus.LOADING || playlistManagerStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistManagerStatus = getStatus(context);
		return playlistManagerStatus == PlaylistStatus.SAVING || playlistManagerStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancels an unfinished load but not a save, so a save in progress is not interrupted when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
            // Starts empty and is overwritten by each action that reads the FILENAME extra.
            String fileName = "";
            if ("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
            	// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            	long maxAgeMS = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            	Playlist playlist = null;
            	if(fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	} else {
            		playlist = loadPlaylist(fileName, maxAgeMS);
            		// Checks all three cancel signals. The expander field can still hold one from
            		// an earlier EXPAND handled by this instance.
            		if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                		if(playlist != null) {
                			if(playlist != null) {
                				Intent broadcastIntent = new Intent();
                				broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_LOADED");
                				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                				// The shared playlist changes only when the load succeeded.
                				Audio179844_PlaylistManager.currentPlaylist = playlist;
                				broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
                				sendBroadcast(broadcastIntent);
                			}
            			} else {
            				// Reached for STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra
            				// tells receivers which one.
            				Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
    						broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", fileName);
    						sendBroadcast(broadcastIntent);
            			}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                	}
            	}
            } else if ("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Local snapshot, so a later change to the static field does not affect this
            	// expansion.
            	Playlist playlistCopy = Audio179844_PlaylistManager.currentPlaylist;
            	if(playlistCopy != null) {
            		Playlist playlist = null;
            		String playlistId = playlistCopy.id;
            		// Callers must pass all four resource ids. With the default of 0,
            		// getStringArray throws Resources.NotFoundException.
            		int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
            		// A save needs the flag to be true and the file name to be non-empty. A null
            		// name passes this check, and savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		// A cancel that arrived before expanding began ends the request here with no
            		// expansion at all.
            		if(cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistCopy.id);
            			return;
            		} else {
            			if(playlistCopy != null) {
    		        		Resources res = getResources();
    		        		if(res != null) {
    		        			expander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.title);
    		        			if(expander != null) {
    		        				String[] files = res.getStringArray(filesResId);
    				        		String[] titles = res.getStringArray(titlesResId);
    				        		String[] descriptions = res.getStringArray(descriptionsResId);
    				        		String[] trackTypes = res.getStringArray(trackTypesResId);
    				        		expander.description = playlistCopy.description;
    				        		expander.imageUrl = playlistCopy.imageUrl;
    				        		expander.author = playlistCopy.author;
    				        		expander.link = playlistCopy.link;
    				    			// The new playlist keeps the id, title, description, image
    				    			// URL, author and link of the current one, with tracks built
    				    			// from the four parallel string arrays.
    				    			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
    		        			}
    		        		}
    		        	} 
            		}
            		// A cancelled expander wins over any result, even a non-null playlist.
            		if(expander == null || !expander.isCancelled()) {
            			if(playlist != null) {
	            			setStatus(PlaylistStatus.EXPANDED);
	            			if(playlist != null) {
	            				Intent broadcastIntent = new Intent();
	            				broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            				Audio179844_PlaylistManager.currentPlaylist = playlist;
	            				broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            				sendBroadcast(broadcastIntent);
	            			}
	            			if(saveAfterExpanding) {
	            				// Goes through the normal save path, with its own SAVING or
	            				// ERROR_SAVING status and broadcasts.
	            				savePlaylist(playlist, fileName);
	            			}
            			} else {
            				setStatus(PlaylistStatus.ERROR_EXPANDING);
            				broadcastError(null, playlistId);        				
            			}
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);        				
            		}
            	} else {
            		// Without a current playlist there is nothing to expand, so no id is sent.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	fileName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
            	// Saves the shared playlist. If none is loaded, savePlaylist reports ERROR_SAVING.
            	Playlist playlistCopy = getCurrentPlaylist();
            	savePlaylist(playlistCopy, fileName);
            } else if("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can reach a job that is
		// already running. The CANCEL intent is still queued afterwards and does nothing in
		// onHandleIntent.
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
