/*
 * Runs playlist work on a background worker thread, driven by LOAD, EXPAND, SAVE and CANCEL action
 * intents, and reports each outcome as a broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers such as readStatus can
 * report progress to other components without binding. The loaded or expanded playlist is kept in
 * a static field that getCurrentPlaylist returns. EXPAND and SAVE work on that field, so a LOAD or
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which marks the active loader and expander cancelled and stops the service.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev531164.app555919.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179742_PlaylistManager extends IntentService {
	/**
	 * Last status set, read by the broadcasts; volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by the worker when it decides how to
	 * report a load or expansion.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy can mark the current one
	 * cancelled.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Loads the playlist from the given file; returns null if it is missing, stale or unreadable.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load starts, so a slow read does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
					// age exceeds maxAge and the result is STALE and null. A timestamp in the
					// future also counts as STALE, and maxAge of zero or less turns the check off.
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ignore) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted value, so it reports the last status even after the service is gone; a
	 * missing key gives UNKNOWN, and valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio179742_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The return inside the try is what skips the error path on success. A null playlist, a null
	 * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Remembers the status and persists it so other components can query it.
	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit() is synchronous, so a readStatus call made after this method returns already
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the error status before calling. The
	 * filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads the persisted status rather than the field, so any
	 * component holding a ContextWrapper can use it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus current = readStatus(cw);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus current = readStatus(cw);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	public Audio179742_PlaylistManager() {
		// The name given here is used for the worker thread.
		super("Audio179742_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled by setting its state, except while SAVING, so
		// that a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
	    	String action = intent.getAction();
    		if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.action.LOAD".equals(action)) {
    			// Set before loading so that isLoadingOrExpanding is true for the whole load.
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
    			// default maximum age is one day
    			final long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			if (filename != null && !"".equals(filename)) {
    				Playlist playlist = loadPlaylist(filename, maxAge);
        			// Cancellation is checked first, so a playlist that loaded before the cancel
        			// arrived is discarded. An expander left cancelled by an earlier EXPAND also
        			// leads here.
        			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (playlist != null) {
    		        	if (playlist != null) {
            				Intent broadcast = new Intent();
            				broadcast.setAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_LOADED");
            				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		        		// currentPlaylist is set before the broadcast is sent, so receivers
    		        		// can fetch the playlist through getCurrentPlaylist.
    		        		currentPlaylist = playlist;
            				broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
            				sendBroadcast(broadcast);
    		        	}
    				} else {
        				Intent broadcast = new Intent();
        				broadcast.setAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
        				// ERROR_LOADING.
        				broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
        				broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
        				sendBroadcast(broadcast);
    				}
    			} else {
    				// A missing or empty filename is reported as ERROR_LOADING without trying to
    				// load.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} else if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Works on a snapshot of currentPlaylist; if it is null, the result is
    			// ERROR_EXPANDING with neither a filename nor an ID.
    			Playlist template = currentPlaylist;
    			if (template != null) {
    				String playlistId = template.id;
	    			// Each of the four IDs must name a string array resource, because
	    			// getStringArray is called on all of them.
	    			int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns off saving here; a null filename passes, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			Playlist playlist = null;
	    			if (cancelRequested) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, template.id);
	    			}
	    			else if (template != null) {
	        			Resources resources = getResources();
	    	        	if (resources != null) {
	    	        		// The expander takes the template's ID and title, then copies its
	    	        		// description, author, image URL and link before expanding the four
	    	        		// arrays.
	    	        		expander = new PlaylistExpander(template.id, template.title);
	    	        		if (expander != null) {
	    	            		String[] files = resources.getStringArray(filesResId);
	    	            		String[] titles = resources.getStringArray(titlesResId);
	    	            		String[] descriptions = resources.getStringArray(descriptionsResId);
	    	            		String[] tracktypes = resources.getStringArray(trackTypesResId);

	    	        			expander.description = template.description;
	    	        			expander.author = template.author;
	    	        			expander.imageUrl = template.imageUrl;
	    	        			expander.link = template.link;
	    	            		playlist = expander.expand(files, titles, descriptions, tracktypes).build();
	    	        		}
	    	        	}
	    			}
    				// This status is set only by the early cancel branch, which has already sent
    				// its error broadcast.
    				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
    					// already reported above
    				} else if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (playlist != null) {
    		        	// The expanded playlist replaces currentPlaylist before the broadcast, and
    		        	// the broadcast carries the new playlist's ID.
    		        	setStatus(PlaylistStatus.EXPANDED);
    		        	if (playlist != null) {
    	    				Intent broadcast = new Intent();
    	    				broadcast.setAction("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		        		currentPlaylist = playlist;
    	    				broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    	    				sendBroadcast(broadcast);
    		        	}
    		        	// Saving runs after the expanded broadcast, so the status goes from
    		        	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
    		        	if (saveAfterExpanding) {
    	        			savePlaylist(playlist, filename);
    		        	}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
    			// Saves the static playlist; if nothing has been loaded or expanded yet,
    			// savePlaylist reports ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		} else if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.action.CANCEL".equals(action)) {
    			// cancelling is handled in onStartCommand
    		}
    	}
    }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179742.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
		    	if (loader != null) {
		    		loader.state = PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				// Asks the system to stop the service, which leads to onDestroy once this call
				// returns.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
