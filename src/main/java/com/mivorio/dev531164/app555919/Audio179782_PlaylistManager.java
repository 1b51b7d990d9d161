/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file into the static cache, EXPAND builds a new playlist from the cached one plus four
 * string-array resources, and SAVE writes the cached playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can report progress to any component. Results go out as default-category broadcasts, and error
 * broadcasts carry the status name. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the current loader and expander so that running work can stop early.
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
 * An {@link IntentService} subclass for loading, expanding or saving a {@link Playlist}.
 */
public class Audio179782_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value given to updateStatus. It is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent. The worker checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
	 * it cancelled; the same field serves both jobs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander of the current EXPAND so that cancellation from the main thread can reach
	 * it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared by every service instance and by callers of getPlaylist and setPlaylist. It holds the
	 * last playlist that was loaded or expanded, and EXPAND and SAVE both work from it.
	 */
	private static Playlist cachedPlaylist;
	static Playlist getPlaylist() {
		return cachedPlaylist;
	}
	/**
	 * Returns null unless the file loaded, was not cancelled and is fresh enough; the status is
	 * left as LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
	    		// The stamp is taken before loading, so age measures from the start of the load
	    		// back to the loader's timestamp. With the default maxAgeMs of 86,400,000 and a
	    		// timestamp 90,000,000 ms before the stamp, age exceeds the limit: the status
	    		// becomes STALE and null is returned. A timestamp later than the stamp gives a
	    		// negative age, which is also STALE.
	    		long stamp = System.currentTimeMillis();
	    		this.loader.load(this, filename);
	    		if (this.loader.isCancelled()) {
	    			// Cancelled while loading
	    		} else if (!this.loader.hasFailed()) {
		    		long age = stamp - this.loader.timestamp;
		    		// A maxAgeMs of zero or less turns the freshness check off, so any successful
		    		// load counts as FRESH.
		    		if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
		    			this.updateStatus(PlaylistStatus.STALE);
		    		} else {
	    				playlist = this.loader.getPlaylist(this);
	    				this.updateStatus(PlaylistStatus.FRESH);
		    		}
	    		} else {
	    			this.updateStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
	    		// This catch comes before the IOException catch because FileNotFoundException is
	    		// its subclass, which lets a missing file get its own NOT_FOUND status.
	    		this.updateStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		this.updateStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return playlist;
	}

	/**
	 * Reads the status that updateStatus stored, so any component with a ContextWrapper can see
	 * how the service is doing. It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string is expected to be a constant name, as written by updateStatus
				// through name().
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
    	cachedPlaylist = playlist;
    }

	/**
	 * Saves through a new loader that wraps the playlist. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				this.updateStatus(PlaylistStatus.SAVING);
		        this.loader = new Playlist.PlaylistLoader(playlist);
		        if (this.loader != null) {
					try {
						this.loader.save(this, filename);
						// saved becomes true only after save returns without throwing, so the
						// SAVED status and broadcast follow a completed write.
						saved = true;
						this.updateStatus(PlaylistStatus.SAVED);
					    
					    Intent intent = new Intent();
					    intent.setAction(ACTION_SAVED);
					    intent.addCategory(Intent.CATEGORY_DEFAULT);
					    intent.putExtra(EXTRA_FILENAME, filename);
					    this.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
		        } else {
		        	return;
		        }
			}
		}
		if (!saved) {
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows. A receiver that calls readStatus then sees the matching status.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
	    this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString(PREF_STATUS, newStatus.name());
			    editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the error status with updateStatus first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, this.status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    this.sendBroadcast(intent);
	}

	/**
	 * These three helpers read the stored status rather than the field, so they work without a
	 * reference to the service and still return the last value after it stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Actions
	private static final String ACTION_LOAD = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOADED = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.ERROR";
	
    // Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours: 1000 × 60 × 60 × 24 = 86,400,000 ms. It is used when a LOAD intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MS = 1000L * 60L * 60L * 24L;

	/**
	 * Key under which updateStatus and readStatus keep the status name.
	 */
	private static final String PREF_STATUS = "STATUS";

	public Audio179782_PlaylistManager() {
        super("Audio179782_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so that its write is not marked cancelled. A pending or
		// running load is cancelled by setting its state directly.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
	            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    // onStartCommand runs on the main thread before the intent is queued, so CANCEL
		    // reaches work already running in onHandleIntent instead of waiting behind it.
		    if (ACTION_CANCEL.equals(action)) {
		    	this.cancelled = true;
		    	if (this.loader != null) {
		            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		        if (this.expander != null) {
					this.expander.cancel();
		        }
		    	this.stopSelf();
		    }
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only EXPAND sets this, and only when the filename extra is not an empty string.
		boolean saveAfterExpanding = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    	    	// LOADING is stored first. loadPlaylist replaces it with FRESH, STALE, NOT_FOUND
    	    	// or ERROR_LOADING, or leaves it as LOADING when cancelled.
    	    	this.updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = this.loadPlaylist(filename, maxAgeMs);
                	// Cancellation takes precedence over any result, including a playlist that
                	// finished loading before the flag was seen.
                	if (this.cancelled 
                			|| (this.loader != null && this.loader.isCancelled())
                			|| (this.expander != null && this.expander.isCancelled())) {
        	    		this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
        	    		this.broadcastError(filename, null);
	        		} else if (playlist != null) {
	                    if (playlist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_LOADED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The cache is set before the broadcast so that receivers calling
		                    // getPlaylist get the new playlist.
		                    this.cachedPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    this.sendBroadcast(broadcastIntent);
	        	        }
                	} else {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(ACTION_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status extra tells receivers why nothing was returned, for example
	                    // STALE or NOT_FOUND.
	                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    this.sendBroadcast(broadcastIntent);
	        		}
                } else {
    	    		// A null or empty filename is reported as a load error, without touching the
    	    		// loader.
    	    		this.updateStatus(PlaylistStatus.ERROR_LOADING);
    	    		this.broadcastError(filename, null);
                } 
            } else if (ACTION_EXPAND.equals(action)) {
            	this.updateStatus(PlaylistStatus.EXPANDING);
            	// EXPAND needs a playlist already cached by LOAD or setPlaylist. Without one it
            	// goes straight to ERROR_EXPANDING with neither filename nor id.
            	Playlist playlist = this.cachedPlaylist;
		    	Playlist expandedPlaylist = null;
            	if (playlist != null) {
		    		String playlistId = playlist.id;
					// Each of the four extras must name a string-array resource. Each defaults to
					// 0 when absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                if (!"".equals(filename)) {
	                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            }
			    	if (this.cancelled) {
	        	    	this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    	this.broadcastError(null, playlist.id);
			    	} else {
				    	if (playlist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The expander starts from the cached playlist's id, title,
								// description, author, image URL and link, so only the tracks come
								// from the resource arrays.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							    if (this.expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.expander.description = playlist.description;
									this.expander.author = playlist.author;
									this.expander.imageUrl = playlist.imageUrl;
									this.expander.link = playlist.link;
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							    }
		                    }
				    	}
				    }
                    // Avoids a second error broadcast when cancellation was already reported
                    // before expanding began.
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                    	// Already reported before the work began
                    } else if (this.expander != null && this.expander.isCancelled()) {
		            	this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                	this.updateStatus(PlaylistStatus.EXPANDED);
	                    if (expandedPlaylist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(ACTION_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist replaces the cache before the broadcast, so
		                    // getPlaylist and a later SAVE both use it.
		                    this.cachedPlaylist = expandedPlaylist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    this.sendBroadcast(broadcastIntent);
		    			}
	                    // The save runs after the EXPANDED broadcast, so receivers hear of the
	                    // expansion before SAVING and SAVED are stored.
	                    if (saveAfterExpanding) {
		                    this.savePlaylist(expandedPlaylist, filename);
	                    }
	                } else {
	            		this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
	            		this.broadcastError(null, playlistId);
	                }
		    	} else {
            		this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
    	    	this.updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Saves whatever is cached at this moment, which is the last playlist that was
		        // loaded or expanded.
		        this.savePlaylist(this.cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
			}
	    }
	}
	
}
