/*
 * An IntentService that carries out playlist load, expand and save requests one at a time on its
 * worker thread and reports each outcome through broadcasts. onHandleIntent branches on the
 * action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and SAVE writes
 * the current playlist to a file. The resulting playlist is kept in a static field shared by all
 * instances, while the status is mirrored into a private SharedPreferences file so static callers
 * can read it without a service reference. A CANCEL intent is acted on in onStartCommand, before
 * it is queued, and flags both the service and any running task.
 */
package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179802_PlaylistManager extends IntentService {
	
	/**
	 * Set only by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError sends this value, so each path calls
	 * setStatus before broadcastError.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Static, so it outlives a single service instance within the process; EXPAND and SAVE take
	 * their input from here, and LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	public Audio179802_PlaylistManager() {
		super("Audio179802_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; the stored string always comes from
	 * name() in setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// commit writes synchronously, so a getStatus call on another thread sees the new value
		// once this returns.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the status becomes FRESH; every other outcome returns null and
	 * leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Read before load so that time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a failed one
				// returns null as ERROR_LOADING.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {

					long age = now - loadTask.timestamp;
					// A maxAgeMillis of zero or less turns the age check off; a negative age means
					// the timestamp lies ahead of now and is treated as stale. Example: with the
					// 86400000 ms default and a timestamp 90000000 ms old, age exceeds the limit
					// and the status becomes STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);				
					}

				} else if (loadTask.hasFailed()) {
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
	 * Uses the loadTask field for the save as well, which is why onDestroy skips cancelling it
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist inPlaylist, String filename) {
		
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast.
		if ((inPlaylist != null) && (filename != null) && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);

			loadTask = new Playlist.PlaylistLoader(inPlaylist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);

					// Returning here skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
				
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Either identifier may be null; it is then left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

    // State convenience checks
    
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here, and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// A loader busy saving is left to finish; otherwise it is stopped by writing its state
		// directly.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.action.LOAD".equals(action)) {
				// Load playlist file
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, that is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load returns: a cancel flag on the service, the loader or
					// the expander turns the result into CANCELLED_LOADING, even if a playlist was
					// read.
					if (!cancelled && 
						((loadTask == null) || !loadTask.isCancelled()) &&
						((expandTask == null) || !expandTask.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra
							// tells the receiver which one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand array resources into playlist
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				Playlist inputPlaylist = currentPlaylist;
				
				boolean saveAfter = false;						
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;

					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveAfterFilename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the flag set and a filename that is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveAfterFilename) && intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfter = true;
					}
					
					// Checked before any resources are read, so a cancel that arrives first skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						
						// Get resources
						String[] files, titles, descriptions, trackTypes;
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (expandTask != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the id, title, description, image
								// URL, author and link of the input playlist; only the tracks come
								// from the four arrays.
								Playlist.PlaylistExpander expander = expandTask;
								expander.description = inputPlaylist.description;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.author = inputPlaylist.author;
								expander.link = inputPlaylist.link;
								expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes).build();
							}
						}
						
					}
					
					// A cancellation seen after expand returns takes precedence over a built
					// playlist, which is then discarded.
					if ((expandTask != null) && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {		
						setStatus(PlaylistStatus.EXPANDED);						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, saveAfterFilename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.action.SAVE".equals(action)) {
				// Save Playlist to file
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel
				// NB: This has been handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would reach this intent only after the current request finishes; the
		// intent is still passed to super and queued, and its branch in onHandleIntent does
		// nothing.
		if ((intent != null) && "com.mivorio.dev531164.app555919.Audio179802.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();		
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
	
}
