/*
 * Runs playlist work as a queued background service: load intents read a saved playlist file,
 * expand intents build a larger playlist from string-array resources, and save intents write the
 * current one back to a file. Each result goes out as a broadcast. Progress is kept both in the
 * status field and in SharedPreferences, so the static query methods can check it from other
 * components without binding. Load, expand and save all share the static current playlist, so
 * expand and save act on whatever the last load, expand or setCurrentPlaylist left there. A cancel
 * intent is caught in onStartCommand and interrupts the loader or expander that is running.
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

public class Audio179744_PlaylistManager extends IntentService {

	static final String INTENT_PREFIX = "com.mivorio.dev531164.app555919.Audio179744.PlaylistManager";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = INTENT_PREFIX + ".broadcast.ERROR";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555919" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 	
	
	static final String ACTION_CANCEL = INTENT_PREFIX + ".action.CANCEL";
	static final String ACTION_EXPAND = INTENT_PREFIX + ".action.EXPAND";
	static final String ACTION_LOAD = INTENT_PREFIX + ".action.LOAD";
	static final String ACTION_SAVE = INTENT_PREFIX + ".action.SAVE";
	
	/**
	 * These are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field
	 * rather than SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every action and by callers of getCurrentPlaylist; it is replaced
	 * only after a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;

	public Audio179744_PlaylistManager() {
		super("Audio179744_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough. Otherwise it returns null with the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING). A cancelled load leaves status unchanged for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleness) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			boolean fresh = true;
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A maxStaleness of zero or less turns the age check off. A saved time
					// in the future (negative age) also counts as stale, e.g. now=1000 and
					// timestamp=2000 gives age -1000.
					if(maxStaleness > 0 && (age < 0 || age > maxStaleness)) {
						fresh = false;
						setStatus(PlaylistStatus.STALE);
					}
					if(fresh) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(loader.hasFailed()) {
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
	 * Returns UNKNOWN when no status has been stored. A stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(INTENT_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
        }           
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Only the successful path returns early with SAVED and a saved broadcast. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(INTENT_PREFIX, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must run first. For example, after
	 * setStatus(ERROR_EXPANDING) the broadcast carries "ERROR_EXPANDING".
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The double negation reduces to isPending() || isRunning(). A loader is marked cancelled only
	 * when no save is underway, while a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && !(!(loader.isPending() || loader.isRunning()))) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && !(!(expander.isPending() || expander.isRunning()))) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours, so a file saved 25 hours before the
				// load started is STALE.
				long maxStaleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxStaleness);
					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING even if a playlist was returned.
					if(cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				// Expansion works on the current playlist, so a load or setCurrentPlaylist must
				// come first; with none set the action fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename does not. In that
					// case savePlaylist later rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else {
						if(playlist != null) {
							Resources resources = getResources();
							if(resources != null) {
								// The expander gets only the id and title through its constructor;
								// the other fields are copied one by one below.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander takes the playlist's own description, author, image
									// and link.
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.link = playlist.link;
									// The local variable now points to the newly built expanded
									// playlist, not the original.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();				
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
					}
					// A cancel during expansion wins over any built result, and the id reported is
					// the one from before expansion.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is swapped before the broadcast, so receivers
							// that call getCurrentPlaylist get the expanded one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again. If no current playlist exists, the result is
				// ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread for each start request before the intent is queued, so a cancel
	 * reaches a load or expand that is already running on the worker. The cancel intent is still
	 * passed to super, so it is queued and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
