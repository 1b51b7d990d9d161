/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and drops it when it is older than a maximum age, EXPAND builds a new playlist
 * from the current one plus string-array resources named in the intent, and SAVE writes the
 * current playlist to a file. Each result goes into the static currentPlaylist, which callers
 * share through getCurrentPlaylist and setCurrentPlaylist, and is announced by broadcast intents.
 * Status changes go through setStatus, which commits them to shared preferences so that getStatus
 * and the isLoading, isSaving and isExpanding checks can read them from any context. A CANCEL
 * intent takes effect in onStartCommand, which sets the cancelled flag, cancels the active loader
 * or expander and stops the service.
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

public class Audio179776_PlaylistManager extends IntentService {
	 
    /**
     * Loader for the current LOAD or SAVE. It is volatile because onStartCommand and onDestroy run
     * on the main thread and mark it cancelled while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander for the current EXPAND, cancelled from the main thread the same way; it keeps its
     * value after the intent finishes.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and later LOAD, EXPAND or SAVE
     * intents act on it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset in this class, so later LOAD
     * and EXPAND intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio179776_PlaylistManager() {
		super("Audio179776_PlaylistManager");
	}
	
	/**
	 * @return The loaded playlist, or null if it was missing, stale, cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) { 
		Playlist loadedPlaylist = null;
		// A new loader replaces the field, so a cancel from onStartCommand or onDestroy reaches
		// this load.
		playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
	        try {
	        	// The time is taken before loading, so the age is measured from when loading
	        	// began.
	        	long now = System.currentTimeMillis();
	        	playlistFile.load(this, filename);
	        	// Don't hold onto loaded playlist if loading was cancelled 
	        	if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		        	long ageMillis = now - playlistFile.timestamp;
		        	// A limit of 0 or less turns the age check off. With the one-day default of
		        	// 86,400,000 ms, a file stamped 25 hours earlier has an age of 90,000,000 ms
		        	// and is STALE. A timestamp later than now gives a negative age and is also
		        	// STALE; either way null is returned.
		        	if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
		                setStatus(PlaylistStatus.STALE);
		        	} else {
		        		loadedPlaylist = playlistFile.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		        	}
	        	} else if (playlistFile.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			} catch (final FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return loadedPlaylist;
	}

	/**
	 * Reads the name that setStatus commits under STATUS, or returns UNKNOWN when none is stored.
	 * Because the preference file name is fixed, any ContextWrapper can call it; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = 
                context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Whatever is set here is what the next EXPAND expands and the next SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        playlistFile = new Playlist.PlaylistLoader(playlist);
	        if (playlistFile == null) {
	        	return;
	        }
	
	        // Attempt the output
	        try {
	            playlistFile.save(this, filename);
	            
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast intent for saved playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error path that follows the if block.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first, then commit() writes the value synchronously, so it is stored
	 * before this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = 
                getSharedPreferences("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this. The
	 * filename and playlist-id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast intent for errors
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true during EXPANDING; an EXPAND intent with SAVE_AFTER_EXPANDING saves its result.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
        // A loader that is saving is left alone, so only a pending or running load is marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) ) {
        	playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
        	playlistExpander.cancel();
        }
		super.onDestroy();
	}  

	/**
	 * Dispatches on the action string; IntentService delivers queued intents here one at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    
		    if ("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so a missing filename moves
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
		    	// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
		    	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
		    	if (filename != null && !"".equals(filename)) {
		        	// Load the playlist
			    	Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
		    		// playlistExpander still holds the expander from any earlier EXPAND in this
		    		// instance, so that expander's cancelled state also counts here.
		    		if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		    		} else if (newPlaylist != null) {
			        	if (newPlaylist != null) {
			        		// The status stays FRESH, as loadPlaylist set it.
			        		currentPlaylist = newPlaylist;
							// Broadcast intent for loaded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
			        	}
			    	} else {
						// Broadcast intent for a playlist that was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the status loadPlaylist left behind, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
			    	}
		    	} else {
	                // A null or empty filename never reaches loadPlaylist.
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
		    	}
		    } else if ("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		    	// Expand the current playlist
		    	Playlist newPlaylist = null;
		    	// The static field is read once into a local, so the rest of this branch works on
		    	// one playlist even if setCurrentPlaylist runs in the meantime.
		    	Playlist sourcePlaylist = currentPlaylist;
		    	if (sourcePlaylist != null) {
		    		String playlistId = sourcePlaylist.id;
		    		String saveAs = null;
		        	boolean autoSave = false;
		        	// A missing extra defaults to 0; the four ids are passed to getStringArray
		        	// below.
		        	final int fileResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
		        	final int titleResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	final int descResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	final int typeResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
		        	// A null filename passes this check, and savePlaylist then rejects it with
		        	// ERROR_SAVING.
		        	if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
		        		saveAs = filename;
		        		autoSave = true;
		        	}
			    	// Captured once, so the result checks below use the same value that decided
			    	// whether to expand, even if onStartCommand sets cancelled in the meantime.
			    	final boolean cancelledBeforeExpand = cancelled;
			    	if (cancelledBeforeExpand) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
				        Resources res = getResources();
				        if (res != null) {
				            // The expander takes the source id and title; description, image URL,
				            // author and link are copied next, before build.
				            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
				            if (playlistExpander != null) {
					            String[] fileNames = res.getStringArray(fileResId);		
					            String[] displayTitles = res.getStringArray(titleResId);
					            String[] displayDescs = res.getStringArray(descResId);
					            String[] trackTypes = res.getStringArray(typeResId);
					            playlistExpander.description = sourcePlaylist.description;
					            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
					            playlistExpander.author = sourcePlaylist.author;
					            playlistExpander.link = sourcePlaylist.link;
					            newPlaylist = playlistExpander.expand(fileNames, displayTitles, displayDescs, trackTypes).build();
				            }		        	
				        }
				    }
			    	if (cancelledBeforeExpand) {
			    		// Already reported as cancelled above.
			    	} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
			    	} else if (newPlaylist != null) {
                        // EXPANDED is set before any save, and an auto-save then moves the status
                        // to SAVING and on to SAVED or ERROR_SAVING. PLAYLIST_SAVED is sent after
                        // PLAYLIST_EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            currentPlaylist = newPlaylist;
							// Broadcast intent for expanded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcastIntent);
                        }
						if(autoSave) {
							this.savePlaylist(newPlaylist, saveAs);
						}
			    	} else {
			                    // Reached when getResources returned null or expand produced no
			                    // playlist.
			                    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
			    	}
		    	} else {
	                // With no current playlist, the error carries neither a filename nor a
	                // playlist id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
		    } else if( "com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.action.SAVE".equals( action ) ) {
	            // SAVING is set here and again inside savePlaylist; a null current playlist ends
	            // in ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
		        String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
		        savePlaylist(currentPlaylist, filename);
		    } else if ("com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.action.CANCEL".equals( action )) {
		    	// Do nothing
		    }
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, not when the worker reaches it, so CANCEL
	 * acts on the work already running. The intent is still passed to super, which queues it for
	 * onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sets the flag, stops the service, and returns.
		if (intent != null && "com.mivorio.dev531164.app555919.Audio179776.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	        cancelled = true;
	        if (playlistFile != null) {
	        	// The loader's state field is set directly, and loadPlaylist and onHandleIntent
	        	// read it back through isCancelled.
	        	playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
