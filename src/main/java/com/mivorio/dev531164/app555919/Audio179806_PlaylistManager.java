package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND and SAVE intent one at a time on a worker thread, keeps the result in a
 * static playlist, and reports the outcome by broadcasts and by a status kept in shared
 * preferences.
 */
public class Audio179806_PlaylistManager extends IntentService {

	// Current Playlist (May be null)
	private static Playlist currentPlaylist;
	
	// Preferences name 
    private static final String PREFS_NAME = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager";

	// Playlist status (also persisted in preferences)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cache of loader and expander (so that we can interrupt while active)
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept as fields so that onStartCommand and onDestroy, which run on the main thread, can reach
	 * the work that onHandleIntent is doing on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Have we been cancelled?
	private volatile boolean cancelled;
	
    public Audio179806_PlaylistManager() {
        super("Audio179806_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
	}

	/**
	 * Cancel is handled here rather than in onHandleIntent, because the queue is served in order
	 * and a queued cancel would only run once the load or expand it should stop had already
	 * finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// If this is a cancel request then interrupt anything we are doing
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set cancelled to true
			cancelled = true;
			// Interrupt any loading or expanding
			if (loader != null) {
				// The loader is stopped by writing its state directly. The loader read in
				// onHandleIntent then reports isCancelled(), so no result is broadcast.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop service
			stopSelf();
		}
		// Call superclass
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader used for saving is not cancelled while the status is SAVING, so a file being
	 * written is allowed to finish.
	 */
	@Override
	public void onDestroy() {
		// Interrupt loading (but not saving) and expanding
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) { 
			expander.cancel();
		}
    	// Call superclass
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extract the action from the intent
    	if (intent != null) {
	        String action = intent.getAction();
	        // Is it a load?
	        if (ACTION_LOAD.equals(action)) {
	        	// Update status
	        	setStatus(PlaylistStatus.LOADING);
            	// Default to one day max age
            	final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	        	// Get args from intent
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// When the extra is absent the default is one day, 86,400,000 ms. A value of zero
	    		// or less turns off the age check in loadPlaylist.
	    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		// Validate filename
            	if (filename != null && !"".equals(filename)) {
            		// Load the file into a new playlist
            		Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
            		// Broadcast the result unless loading or expanding was cancelled
	        		if (!cancelled &&
	        			(loader == null || !loader.isCancelled()) &&
	        			(expander == null || !expander.isCancelled())) {
	                	// The cancelled flag is never reset during the service's lifetime. After
	                	// one cancel, every later load in the same instance takes the
	                	// CANCELLED_LOADING branch.
	                	if (loadedPlaylist != null) {
	                		if (loadedPlaylist != null) {
	                	        // Broadcast the loaded playlist
	    	            		Intent notification = new Intent();
	    	            		// We need to set the category and specify the extras
	    	            	    notification.setAction(BROADCAST_PLAYLIST_LOADED);
	    	            	    notification.addCategory(Intent.CATEGORY_DEFAULT);
	    	            	    // The static playlist is replaced only after a successful load
	    	            	    // that was not cancelled. A stale or failed load leaves the
	    	            	    // previous playlist in place.
	    	            	    currentPlaylist = loadedPlaylist;
	    	            	    notification.putExtra(EXTRA_FILENAME, filename);
	    	            	    sendBroadcast(notification);
	                		}
	                	} else {
	                        // Broadcast the not loaded playlist
	                		Intent notification = new Intent();
	                		// We need to set the category and specify the extras
	                		notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                		notification.addCategory(Intent.CATEGORY_DEFAULT);
	                	    		// In this case the status holds the reason for the null
	                	    		// result, such as STALE, NOT_FOUND or ERROR_LOADING, as set by
	                	    		// loadPlaylist.
	                	    		notification.putExtra(EXTRA_STATUS, status.name());
	                		notification.putExtra(EXTRA_FILENAME, filename);
	                		sendBroadcast(notification);
	                	}
	        		} else {
	        			// The status set by loadPlaylist, for example FRESH, is overwritten here,
	        			// so readers see the cancellation rather than the load result.
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	// Also broadcast this status
	                	this.broadcastError(filename, null);
	        		}
	        	} else {
	            	// Set status and Broadcast error
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	this.broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Update status
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Get the current playlist to work with
	        	Playlist playlist = currentPlaylist;
	        	// Get the filename from the intent
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Expanding works on whatever playlist is current at this point, set by an earlier
            	// load or by setCurrentPlaylist. If there is none, the expand reports
            	// ERROR_EXPANDING with neither a filename nor an id.
            	if (playlist != null) {
	            	// Deal with expanded playlist id 
	            	String expandedPlaylistId = playlist.id;
	    	        // Get the resource ids for the expanded playlist
	    	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	        // A missing extra gives 0, and getStringArray with id 0 throws
	    	        // Resources.NotFoundException, so all four ids have to be supplied.
	    	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			// Should we save after expanding?
	        		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		// Declare the new playlist
	        		Playlist expandedPlaylist = null;
	        		// If we have been cancelled then broadcast
	        		if (cancelled) {
	        			// Update status
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	// Also broadcast this status
	                	this.broadcastError((String)null, playlist.id);
	                	return;
	        		} else {
		        		// Get resources and then expand the playlist
		        		if (playlist != null) {
		        			// Get resources
		        			Resources res = getResources();
		        			// Verify resources and proceed
		            		if (res != null) {
		    	        		// Create an expander for the current playlist
		            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); 
		    		    		if (expander != null) {
		    		    			// Load the arrays
		    			    		String[] files = res.getStringArray(filesResId);
		    			    		String[] titles = res.getStringArray(titlesResId);
		    			    		String[] descriptions = res.getStringArray(descriptionsResId);
		    			    		String[] trackTypes = res.getStringArray(trackTypesResId);
		    			    		// Now expand the playlist
		    			    		expander.description = playlist.description;
		    			    		expander.imageUrl = playlist.imageUrl;
		    			    		expander.author = playlist.author;
		    			    		expander.link = playlist.link;
		    			    		// The arrays are passed in this order: files, titles,
		    			    		// descriptions, track types. The metadata fields are copied
		    			    		// from the old playlist before expand is called, so the
		    			    		// expanded playlist carries them over.
		    			    		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    		    		}
		            		}
		        		}
	        		}
	        		// Report cancellation, the expanded playlist or an error
            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	// Also broadcast this status
                    	this.broadcastError((String)null, expandedPlaylistId);
            		} else if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
                		if (expandedPlaylist != null) {
                    		// Broadcast the expanded playlist
    	            		Intent notification = new Intent();
    	            		notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	            	    notification.addCategory(Intent.CATEGORY_DEFAULT);
    	            		// The current playlist is replaced before the broadcast is sent, so
    	            		// receivers that call getCurrentPlaylist get the expanded playlist.
    	            		currentPlaylist = expandedPlaylist;
    	            	    notification.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	            	    sendBroadcast(notification);
                		}
                		// Should we save it?
                		if (saveAfterExpanding) {
                    		// Save the playlist
                    		savePlaylist(expandedPlaylist, filename);
                		}
            		} else {
		            	// Set status and Broadcast error
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	// The id reported is the id of the playlist before expansion, captured
		            	// before any work began.
		            	this.broadcastError((String)null, expandedPlaylistId);
            		}
            	} else {
	            	// Set status and Broadcast error
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	this.broadcastError((String)null, (String)null);
            	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Update status
	        	setStatus(PlaylistStatus.SAVING);
            	// Get the filename from the intent (a playlist should already have been loaded)
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Save the playlist
            	savePlaylist(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancel requests are handled in onStartCommand, nothing more to do here
	        }
    	}
    }

	// Load and return a file as a playlist (normally an M3U)
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Declare playlist
    	Playlist loadedPlaylist = null;
		// Get a loader for the filename
		loader = new Playlist.PlaylistLoader();
		// At this point the loader field is the new loader, so onStartCommand and onDestroy can
		// cancel this particular load.
		if (loader != null) {
			// Proceed in exception handler
			try {
				// Get the time now
				long now = System.currentTimeMillis();
	    		// Load the file into a new playlist
	    		loader.load(this, filename);
	    		// Only use the result if loading was neither cancelled nor failed
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			// How old is the loaded playlist?
	    			long age = now - loader.timestamp;
	    			// Return null if it is older than our maximum age (unless maximum age is zero meaning we always load)
	    			if (maxAgeMillis > 0 &&	(age < 0 || age > maxAgeMillis)) {
	    				// A negative age means the file's modification time is in the future, and
	    				// that is treated as stale too. For example, with the default one-day
	    				// limit, a file last modified 25 hours ago is stale.
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				// Set the result to the loaded playlist
	    				loadedPlaylist = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);       							
	    			}
	    		} else if (loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException fnf) {
				// The playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Set error status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	// Return loadedPlaylist or null if we have problems
		return loadedPlaylist;
    }

	// Save the playlist to a file (normally an M3U)
    private void savePlaylist(Playlist playlist, String filename) {
    	// Declare result
    	boolean result = false;
    	// Verify the playlist
    	if (playlist != null) {
	    	// Verify the filename
	    	if (filename != null && !"".equals(filename)) {
				// Set saving status
				setStatus(PlaylistStatus.SAVING);
				// Create a loader with this existing playlist 
		    	loader = new Playlist.PlaylistLoader(playlist);
		    	if (loader != null) {
					// If save throws, result stays false and the code below reports ERROR_SAVING.
					// A null playlist or an empty filename takes the same path.
					try {
			    		// Save the file from expanded playlist
			    		loader.save(this, filename);
			    		// Set result
				    	result = true;
						// Set saved status
						setStatus(PlaylistStatus.SAVED);
						// Broadcast
						Intent intent = new Intent();
						intent.setAction(Audio179806_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(Audio179806_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(intent);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
		    	} else {
		    		// This return skips the error broadcast, but a new object is never null, so
		    		// the branch never runs.
		    		return;
		    	}
	    	}
    	}
    	
    	if (!result) {
    		// Set error status
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// Broadcast error
    		broadcastError(filename, null);
    	}
    }
    
	// Set status and update preference
	private void setStatus(PlaylistStatus status) {
		// Set object value
		this.status = status;
		// Save status
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Each status change is committed synchronously so that getStatus, which may be called
		// from another component, reads the latest value.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// Send a broadcast showing the error
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the current status name, which tells them the cause of the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	// Actions we respond to (from intents)
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.action.SAVE";

    // Broadcasts we send (to receivers)
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555919.Audio179806.PlaylistManager.broadcast.ERROR";

    // Extras we send (in broadcasts and intent bundles)
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";

    // Extras we send (bundles in Intent - only) 
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Static Get the current Playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Static Get the current status (read from our preferences)
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Declare a local status and set it to unknown
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Try to get the playlist loader instances preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name does not match a
		// PlaylistStatus constant.
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
 
	// Static Check whether we are expanding
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
 
	// Static Check whether we are loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// This reads the persisted status, which can remain LOADING or EXPANDING if the service
		// stopped before it reached a final status.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
 
	// Static Check whether we are saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
 
	// Static Set current Playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
