/*
 * An IntentService that runs playlist jobs one queued intent at a time on a worker thread. LOAD
 * reads a playlist file and publishes it as the shared current playlist. EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata. SAVE writes the
 * current playlist to a file. Each step records a status in a volatile field and in private
 * SharedPreferences, which the static helpers read back; results go out as default-category
 * broadcasts, and a CANCEL intent is acted on in onStartCommand, ahead of the queue.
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

public class Audio179836_PlaylistManager extends IntentService {

	/**
	 * Preferences file name; PREF_STATUS is the key under which setStatus stores the enum's
	 * name().
	 */
	static private String PREFS = "com.mivorio.dev531164.app555919.Audio179836.PlaylistManager";
	static private String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance within the process; LOAD and EXPAND replace
	 * it, EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the job currently running on the worker thread so that onStartCommand and onDestroy, on
	 * the main thread, can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; nothing shown clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus call even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; only setStatus writes it, always with an
	 * enum name(), so valueOf gets a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * The name given to super is used for the IntentService worker thread.
	 */
	public Audio179836_PlaylistManager() {
		super("Audio179836_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish, while any pending or
		// running expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads a Playlist from the given file.
	 * @param filename
	 * @return a Playlist, or null if loading failed, was cancelled or the file is older than maxAge.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();

				// Blocks on the worker thread; onStartCommand or onDestroy may mark this loader
				// CANCELLED meanwhile, which is checked right after.
				loader.load(this, filename); 

				if (loader.isCancelled()) return null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Age in milliseconds, for example a start at T with loader.timestamp at T minus
				// 90,000,000 gives 90,000,000, over the 86,400,000 default, so STALE; a negative
				// age also counts as stale, and maxAge of zero or less skips the check.
				long timeElapsed = startTime - loader.timestamp;

				// a file older than maxAge is stale and is not returned
				if (maxAge > 0 && (timeElapsed < 0 || timeElapsed > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * With a null playlist or a null or empty filename nothing is written and the method ends in
	 * ERROR_SAVING plus an error broadcast; it also replaces the loader field, which is why
	 * onDestroy checks for SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);

					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// persist the status so that it can be read through readStatus()
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString(PREF_STATUS, status.name());
			// commit writes synchronously, so the stored status is in place before any broadcast
			// sent after this call.
			editor.commit();
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");

				// The default of 86,400,000 ms is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after the load returns; the cancelled flag also covers a cancel that
					// arrived before the loader existed, and the expander field may still be the
					// last EXPAND job of this instance.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Not cancelled but no playlist: the STATUS extra carries whatever
						// loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before sending so receivers of PLAYLIST_LOADED can fetch
								// it through getCurrentPlaylist.
								currentPlaylist = playlist;

								broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured up front so every error broadcast below names the source playlist.
					final String bpid = currentPlaylist.id;
					// All four ids are required; 0 is not a valid resource id and getStringArray
					// throws Resources.NotFoundException for it.
					int filesArrayResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");
					// Only an empty filename forces this to false; a null filename passes, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources res = getResources();

							if (res != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

								if (expander != null) {
									String[] files = res.getStringArray(filesArrayResId);
									String[] titles = res.getStringArray(titlesArrayResId);
									String[] descriptions = res.getStringArray(descriptionsArrayResId);
									String[] trackTypes = res.getStringArray(trackTypesArrayResId);
									expander.description = currentPlaylist.description;
									expander.link = currentPlaylist.link;
									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									// The built playlist keeps the current playlist's id and title
									// and gets its description, link, author and image URL copied
									// over.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// expander.isCancelled() is true if expanding was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, bpid);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, bpid);
						} else {
							// Status is EXPANDED and the new playlist is current before
							// PLAYLIST_EXPANDED goes out with its id.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(playlist);

								broadcast.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}

							// Runs after the expansion broadcast, so receivers see
							// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.action.SAVE".equals(action)) {
				// Set here too because savePlaylist sets SAVING only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME");

				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel request has to act immediately, not after the queued intents
		if (intent != null && "com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// a job the worker thread is still running.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// The intent is still passed to super below, so it is queued and reaches
			// onHandleIntent, where the CANCEL branch does nothing.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
