/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome through broadcasts whose actions start with
 * STATUS_TAG. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences under the key STATUS, so the static helpers such as getStatus can read
 * progress from any ContextWrapper. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call has to come
 * first. A CANCEL intent is acted on in onStartCommand on the main thread, which marks the loader
 * and expander cancelled while the worker may still be busy.
 */
package com.mivorio.dev531164.app555919;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179838_PlaylistManager extends IntentService {
	/**
	 * Prefix for the extra keys of incoming intents and outgoing broadcasts.
	 */
	public static final String INTENT_TAG          = "com.mivorio.dev531164.app555919.PlaylistManager";
    /**
     * Prefix for action strings and also the name of the SharedPreferences file that holds the
     * status.
     */
    public static final String STATUS_TAG          = "com.mivorio.dev531164.app555919.Audio179838.PlaylistManager";
	
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; nothing here resets it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives the service instance, which the IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    
    public Audio179838_PlaylistManager() {
        super("Audio179838_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns null unless the file loaded, was neither cancelled nor failed, and passed the age
     * check. Status is left at LOADING only when the loader reports cancelled.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
    	// Stays null for stale, failed, missing or cancelled loads.
    	Playlist playlist = null;
		
        playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so how long the load takes does not count
				// toward the file's age.
				long currentMillis = System.currentTimeMillis();
				
				playlistStore.load(this, file);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long ageMillis = currentMillis - playlistStore.timestamp;
					// With the default maxAgeMillis of 86,400,000, a file stamped 25 hours ago has
					// an age of 90,000,000 and is STALE; a timestamp in the future gives a
					// negative age and is also STALE, and a maxAgeMillis of zero or less skips the
					// check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_TAG, Activity.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING path
     * at the end.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
		if (playlist != null && savePlaylistFilename != null && !("".equals(savePlaylistFilename))) {
			setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
				try {
					playlistStore.save(this, savePlaylistFilename);

					setStatus(PlaylistStatus.SAVED);
	                Intent notifyIntent = new Intent();
	                notifyIntent.setAction(STATUS_TAG + ".broadcast.PLAYLIST_SAVED");
	                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                notifyIntent.putExtra(INTENT_TAG + ".extra.FILENAME", savePlaylistFilename);
	                sendBroadcast(notifyIntent);
	                
	                // Returns so the success path skips the error status and the error broadcast.
	                return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            else {
            	return;
            }
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savePlaylistFilename, null);
    }
    
    /**
     * commit() writes synchronously, so the persisted status is in place before any broadcast that
     * follows it.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
        SharedPreferences prefs = getSharedPreferences(STATUS_TAG, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
	}
    
    /**
     * The extra carries the current status, so callers must set the failing status before calling
     * this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(STATUS_TAG + ".broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(INTENT_TAG + ".extra.STATUS", status.name());
        if (filename != null) {
        	notifyIntent.putExtra(INTENT_TAG + ".extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	notifyIntent.putExtra(INTENT_TAG + ".extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(notifyIntent);
	}

    /**
     * These helpers read the persisted value, so they reflect the last status written, even one
     * written by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader holds the playlist being written, so it is not
    	// marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistStore != null) {
	        	if (playlistStore.isPending() || playlistStore.isRunning()) {
	    	    	playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	    	}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        		playlistExpander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
			if ((STATUS_TAG + ".action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file              = intent.getStringExtra(INTENT_TAG + ".extra.FILENAME");
				// The default age limit is 24 × 3,600,000 = 86,400,000 ms, one day.
				final long   maxAgeMillis      = intent.getLongExtra  (INTENT_TAG + ".extra.MAX_AGE_MILLISECS", 24L * 3600000L);
                
                // Load the Playlist, but check if it is stale
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
				else {
					Playlist playlist = loadPlaylist(file, maxAgeMillis);
	                // Cancellation is checked before the result; loadPlaylist leaves the status at
	                // LOADING when cancelled, and it is replaced here with CANCELLED_LOADING.
	                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
	                }
	                else if (playlist == null) {
	                    Intent notifyIntent = new Intent();
	                    notifyIntent.setAction(STATUS_TAG + ".broadcast.PLAYLIST_NOT_LOADED");
	                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    notifyIntent.putExtra(INTENT_TAG + ".extra.STATUS", status.name());
	                    notifyIntent.putExtra(INTENT_TAG + ".extra.FILENAME", file);
	                    sendBroadcast(notifyIntent);
	                }
	                else if (playlist != null) {
	                    Intent notifyIntent = new Intent();
	                    notifyIntent.setAction(STATUS_TAG + ".broadcast.PLAYLIST_LOADED");
	                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
	                    notifyIntent.putExtra(INTENT_TAG + ".extra.FILENAME", file);
	                    sendBroadcast(notifyIntent);
	                }
				}
			}
			else if ((STATUS_TAG + ".action.EXPAND").equals(action)) {
           		setStatus(PlaylistStatus.EXPANDING);
               	final Playlist    playlist             = getCurrentPlaylist();
   				if (playlist != null) {
               		final String      playlistId           = playlist.id;
                    // All four resource IDs must be supplied, because 0 is not a valid resource ID
                    // and getStringArray would throw Resources.NotFoundException.
                    final int         filesResId           = intent.getIntExtra    (INTENT_TAG + ".extra.FILES_RES_ID",        0);
                    final int         titlesResId          = intent.getIntExtra    (INTENT_TAG + ".extra.TITLES_RES_ID",       0);
                    final int         descriptionsResId    = intent.getIntExtra    (INTENT_TAG + ".extra.DESCRIPTIONS_RES_ID", 0);
                    final int         trackTypesResId      = intent.getIntExtra    (INTENT_TAG + ".extra.TRACK_TYPES_RES_ID",  0);
                	final String      savePlaylistFilename = intent.getStringExtra (INTENT_TAG + ".extra.FILENAME");
                	// An empty filename turns saving off; a missing filename still passes this
                	// check, and savePlaylist then reports ERROR_SAVING.
                	final boolean     saveAfterExpanding   = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(INTENT_TAG + ".extra.SAVE_AFTER_EXPANDING", false);
                	Playlist expanded = null;
                    
                	// A CANCEL that arrived before this step stops the expansion from starting.
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
                	}
                    else if (playlist != null) {
                    	Resources resources = this.getResources();
                    	if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		if (playlistExpander != null) {
	                        	String[] files = resources.getStringArray(filesResId );
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	
	                            // The expander's constructor takes only the id and title, so the
	                            // remaining fields are copied across by hand.
	                            playlistExpander.link = playlist.link;
	                            playlistExpander.folder = playlist.folder;
	                            playlistExpander.description = playlist.description;
	                            playlistExpander.author = playlist.author;
	                            
	                            // The four arrays are passed in parallel, in the order files,
	                            // titles, descriptions, track types.
	                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    		}
                    	}
                    }
                    
                    // The expander's cancellation wins over a built result, in the same way as the
                    // cancel check in LOAD.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
                    }
                    else if (expanded == null) {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                    }
                    else {
                    	setStatus(PlaylistStatus.EXPANDED);
	                    if (expanded != null) {
	                        Intent notifyIntent = new Intent();
	                        notifyIntent.setAction(STATUS_TAG + ".broadcast.PLAYLIST_EXPANDED");
	                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the current one before receivers are
	    					// told about it.
	    					currentPlaylist = expanded;
	                        notifyIntent.putExtra(INTENT_TAG + ".extra.PLAYLIST_ID", expanded.id);
	                        sendBroadcast(notifyIntent);
	                    }

	                    // The save runs after the EXPANDED broadcast, so the status then moves on
	                    // to SAVING and then to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                    	savePlaylist(expanded, savePlaylistFilename);
	                	}
                    }
                }
   				else {
                	// With no current playlist, the error broadcast has neither a filename nor a
                	// playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
   				}
			}
			else if ((STATUS_TAG + ".action.SAVE").equals(action)) {
           		// A null current playlist ends in ERROR_SAVING inside savePlaylist.
           		setStatus(PlaylistStatus.SAVING);
               	final Playlist    playlist             = getCurrentPlaylist();
                final String      savePlaylistFilename = intent.getStringExtra (INTENT_TAG + ".extra.FILENAME");
                
                savePlaylist(playlist, savePlaylistFilename);
			}
			else if ((STATUS_TAG + ".action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
    }	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
           	        
			// Handled here because onStartCommand runs on the main thread straight away, whereas
			// onHandleIntent would only see this intent after the current work is done. The intent
			// is still queued by the superclass, and onHandleIntent ignores it.
			if ((STATUS_TAG + ".action.CANCEL").equals(action)) {
	        	cancelled = true;
	        	if (playlistStore != null) {
	            	playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	// stopSelf leads to onDestroy, which cancels any loader or expander that is still
	        	// pending or running.
	        	stopSelf();
			}
        }
    	
    	return super.onStartCommand(intent, flags, startId);
	}
}
