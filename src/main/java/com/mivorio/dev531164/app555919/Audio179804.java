/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through direct calls and start-service intents built from the
 * service's own action strings. Audio179804_PlaylistManager loads, expands and saves the playlist.
 * Its results come back as broadcasts that replace the local playlist and sync it into the
 * service. A second bound AudioCacheService holds per-track download and play state, which
 * CacheSyncTask reconciles with the player. Shuffle and repeat modes live in one shared
 * preferences file that every control reads back. The per-track context menu routes ringtone,
 * share, info, download and playback actions through permission prompts and managed dialogs 2 and
 * 3.
 */
package com.mivorio.dev531164.app555919;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev531164.app555919.AudioService.PlaybackState;
import com.mivorio.dev531164.app555919.CacheItem.CacheState;
import com.mivorio.dev531164.app555919.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555919.Playlist.ExpandMode;
import com.mivorio.dev531164.app555919.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so it passes itself to
 * every control button and to PlaylistAdapter.
 */
public class Audio179804 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean resumeOnStart = true;

	/**
	 * Last text written by setTrackTitle. It is saved under "StatusText" and restored in onCreate,
	 * so the title survives recreation. It is also compared with R.string.no_track when deciding
	 * whether to blank the title.
	 */
	private String statusText;
	/**
	 * serviceBound and bindRequested together stop onStart from binding twice. bindRequested is
	 * set as soon as bindService is called, serviceBound only when the connection arrives, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Taken from the binder's serviceRef on connect and cleared only in onDestroy, so nearly every
	 * caller checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * onStop cancels this task and drops the reference, so at most one instance is tracked here.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once by onCreateDialog(2) and reused by onPrepareDialog, which fills its children,
	 * and by onSaveInstanceState, which reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is saved in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog is being prepared. It is parceled under "GettingTrackInfo", so a
	 * recreated activity knows a fetch was running, and cleared when the fetch finishes or is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	Cancellable trackInfoTask;
	/**
	 * Written by Audio179804$16.onLoadError and compared by isNewBadHtml, which decides whether a
	 * live stream's info is fetched or shown without metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Says whether the track resource arrays need expanding by the playlist manager. onCreate uses
	 * it to pick between loading a file and building locally, and onRestart and onStop only talk
	 * to the manager when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist view refresh starts track 0; onCreate
	 * always resets it to false.
	 */
	private boolean reloadPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh entry from the options menu. It is null until the menu exists or when the refresh
	 * action is removed; while null, spinner requests are held in progressShowing.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed. onCreateOptionsMenu applies it
	 * once the item is found, and it is saved across recreation.
	 */
	private boolean progressShowing;
	/**
	 * Keeps the refresh action in the options menu; set only for expandable playlists.
	 */
	private boolean needsRefreshAction;

	/**
	 * True while the info dialog is meant to be up. Its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed as -1 to AdsConfig.getAppName when building fallback share text.
	 */
	int appNameId = -1;
	/**
	 * Stored only when applyThemeColors receives a color other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Ringtone type and playlist position carried across the write-settings screen and the storage
	 * permission prompt. -1 means no request is pending, and every cancel, denial or final result
	 * resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so repeated mode taps replace the text instead of queueing a
	 * new toast each time.
	 */
	private Toast statusToast = null;
	/**
	 * Both tints start equal and are recomputed by applyColorScheme during onCreate.
	 * activeIconColor tints the shuffle and repeat indicators in their off states.
	 */
	private int normalIconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;
	/**
	 * These flags gate which context-menu entries are added and which group actions run; as
	 * initialised, only sharing is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blink tick so the elapsed-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; it stays -1 if no default display is returned.
	 */
	private int displayRotationValue = -1;

	/**
	 * On connect, refreshes the controls and restarts the pause blink, then reconciles playlists.
	 * An empty service receives this activity's playlist without autoplay. A service already
	 * holding an equivalent playlist has its instance adopted here and in the adapter. A pending
	 * reload then starts track 0, and both mode icons are redrawn from stored preferences.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// When the service holds a different non-empty playlist, neither branch runs and
				// the service keeps its own list.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(svcPlaylist)) {
					// After this assignment both sides hold the same Playlist object, so current
					// index, modes and playerState changes made by either are seen by the other.
					playlist = svcPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				if (reloadPending) {
					playTrackAt(0);
					reloadPending = false;
				}
			}
			updateShuffleIcon(loadPlaybackOrder());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset here; audioService is cleared in onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Dispatches all control buttons by view id. Transport commands are sent as startService
	 * intents to the bound service's class, using the action strings the service reports.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands the service this playlist and resets retryCount before naming
				// the current index in TRACK_INDEX; with no playlist the index falls back to 0.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlistIndex);
				playIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				Analytics.logEvent("Audio", "Play", "Audio179804");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist or not bound, prev and next only move this
			// playlist's cursor and redraw the list; nothing starts playing.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
                if (playlist != null) {
                    playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
		} else if (id == R.id.indicator_shuffle) {
			// The stored preference, not the playlist field, is taken as the current mode, so the
			// toggle matches what the icon shows.
			ShuffleMode shuffleMode = loadPlaybackOrder();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a stored
			// ONE_TRACK becomes ALL_TRACKS and shows the "repeating all songs" toast.
			RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Refills the controls only while the service plays this playlist. If it is prepared, max
	 * becomes the duration and progress and labels take the position, with -1 from either getter
	 * shown as "0:00". While playing, the first progress tick is scheduled one second out. A fresh
	 * seek listener is installed on every call, and updatePlayPauseButtons runs. Otherwise the bar
	 * is disabled.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when titleView has not been looked up yet; onStop
					// and playTrackAt null it so the next call shows the now-playing text.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Drags seek the service only while it still plays this playlist, but the
						// elapsed label always follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Polls the service position once a second. It reposts itself only while isPlaying() is true,
	 * so the loop ends by itself after a pause or stop and restarts when updatePlayerControls runs
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						// A -1 position is passed to the bar unchanged while the label shows
						// "0:00".
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The label is looked up lazily and cached; if the layout has no such id, the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored before the view is touched, so the text is still saved when the label
	 * is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stops only when the time label exists, then forces it visible so a blink ended mid-cycle
	 * cannot leave the label hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and the path the service
	 * maps it to exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Background pass that reconciles cache entries with this playlist and the player. The
	 * activity field must be assigned before execute, because doInBackground dereferences it
	 * without a check. The result is a Boolean that tells onPostExecute whether any entry changed.
	 * Both loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio179804 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean keepCached = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// playerMatch compares whole playlists. When it is false, playerItem is
					// AudioItem.empty(), so no row counts as the player's item below.
					final boolean playerMatch = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					final AudioItem playerItem = (playerMatch)
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String itemUri = item.uri;
						final boolean isPlayerItem = item.matches(playerItem);
						if (activity.cacheService.contains(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							// A saved flag survives only when caching is enabled and the file
							// really exists. For example, turning caching off clears every saved
							// flag and requests a redraw.
							if (cacheItem.saved && !(keepCached && activity.isCachedFileAvailable(itemUri))) {
								activity.cacheService.setSaved(itemUri, false);
								needsRefresh = true;
							}

							CacheState status = cacheItem.state;
							// Queued entries start downloading only when auto-download is on, and
							// only for downloadable items that are not live streams.
							if (autoDownload && status == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
									&& (!playerMatch || !isPlayerItem)) {
								// An entry still marked PLAYING or STREAMING that is not the
								// service's current item on this same playlist is reset to
								// STOPPED.
								activity.cacheService.setStatus(itemUri, CacheState.STOPPED);
								needsRefresh = true;
							}
						}
						// The service's current item gets its live state: STREAMING or PLAYING
						// while playing, chosen by isStreaming, or PAUSED when paused. A stopped
						// player leaves the entry as it is. needsRefresh is set even when the
						// status was already the same.
						if (playerMatch && isPlayerItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(itemUri, CacheState.STREAMING);
									needsRefresh = true;
								} else {
									activity.cacheService.setStatus(itemUri, CacheState.PLAYING);
									needsRefresh = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(itemUri, CacheState.PAUSED);
								needsRefresh = true;
							}
						}
					}
				} else {
					// Without a player, only the saved flags are reconciled; download and play
					// states are left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String itemUri = item.uri;
						if (activity.cacheService.contains(itemUri)
								&& activity.cacheService.getItem(itemUri).saved
								&& !(keepCached && activity.isCachedFileAvailable(itemUri))) {
							activity.cacheService.setSaved(itemUri, false);
							needsRefresh = true;
						}
					}
				}
			}
			// Boxed so the untyped AsyncTask can carry it to onPostExecute.
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object needsRefresh) {
			// A cancelled task never redraws, and the list is skipped when recyclerView is null.
			if (!isCancelled() && (Boolean)needsRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * On connect, stores the cache service and calls requestPlay with this activity's cache file
	 * name. On disconnect, clears cacheBound and any pending playlist request.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestPlay("Audio179804_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			playlistRequest = null;
		}
	};

	/**
	 * With blinkVisible starting false, the first tick hides the elapsed label, the second shows
	 * it, and so on; stopBlinking ends the cycle visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Inflates the control bar, wires the buttons, sets up the list and restores saved state, then
	 * decides how to get the playlist. If the manager is idle, an expandable playlist is requested
	 * from its saved file, while a fixed one is built at once from the resource arrays. If the
	 * manager is busy, its broadcast will deliver the result, and a spinner is shown during
	 * expansion. Volume keys are then routed to the music stream, the banner is loaded and the
	 * icon tints are computed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio179804_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // one from the stub.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that item changes never change the list's own size, which
		// saves layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingInfo = false;
		// Every key read here must match the one written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A parceled pendingItem means an info fetch was interrupted; it also forces a zero
			// max age below.
			gettingInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		reloadPending = false;
		if (!Audio179804_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio179804_track_types, R.array.Audio179804_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// Normally a saved file up to 24 hours old is requested (24 × 60 × 60 × 1000 =
				// 86,400,000 ms). While track info is shown or being fetched, 0 is passed instead.
				long maxAgeMs = (!showingTrackInfo && !gettingInfo)
						? 24L * 60L * 60L * 1000L : 0L;
				loadPlaylistFile(maxAgeMs);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// with the stored modes, then shown at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio179804/playlist_555919_531164_179804";
				expander = expander.fromResources(this, R.array.Audio179804_track_files,
						R.array.Audio179804_track_titles,
						R.array.Audio179804_track_descriptions,
						R.array.Audio179804_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadPlaybackOrder();
				expander.repeatMode = loadRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is computed so the refresh
			// action appears; after recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio179804_track_types, R.array.Audio179804_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio179804_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}

		// -1 makes applyColorScheme take the icon color from the toolbar theme.
		applyColorScheme(-1);

	}

	/**
	 * When the screen returns from the stopped state, an expandable playlist is refreshed. A
	 * manager status of EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour
	 * max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179804_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				final long CACHE_TIME_MS = 24L * 60L * 60L * 1000L;
				loadPlaylistFile(CACHE_TIME_MS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the list scroll position and playlist state every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Everything written here is read back by onCreate under the same keys. The scroll offset is
	 * captured only while the info dialog is showing and its view exists; otherwise no
	 * TrackInfoScrollY entry is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the player type and binds AudioService unless a bind is already done or pending;
	 * the bind intent carries the START action and PLAYER_TYPE 0. It then registers the three
	 * receivers, each only if onStop released it. updatePlayerControls runs before the connection
	 * arrives, so on a first start it only disables the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}
		updatePlayerControls();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds and unregisters and nulls each receiver so
	 * onStart registers them again. titleView and seekBar are dropped so they are looked up
	 * afresh, and the spinner is hidden.
	 */
	@Override
    protected void onStop() {
        super.onStop();

		if (playlistExpandable) {
			if (!Audio179804_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Cancels any info fetch and the blink timer and clears the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds dialog 3, an indeterminate progress dialog whose cancel aborts the fetch, and dialog
	 * 2, the track info dialog. Both go through the managed-dialog API, so onPrepareDialog runs
	 * before each display.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog progress;
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							// removeDialog discards the managed instance, so the next
							// showDialog(3) builds a fresh one and onPrepareDialog starts a new
							// fetch.
							removeDialog(3);
						}
					}
				});
				break;
				
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
				dialog = trackInfoBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For dialog 2, copies the trackInfo fields into the view. For dialog 3, starts the fetch for
	 * pendingItem. Live streams use MetadataFetchTask unless their uri equals lastBadHtml, assets
	 * use AssetInfoTask on a file descriptor, and all other items use StreamInfoTask. Each path
	 * ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				TextView textView;
				View view;
				if (trackInfoView != null) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the "no title" string instead of hiding the row.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each optional section hides its heading, divider line and text together when
					// its value is null or empty; artist, album, year, listener stats and
					// description follow the same pattern.
					view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text has been laid out;
								// before layout the scroll view has nothing to scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem functionItem = pendingItem;
			if (functionItem != null) {
				if (functionItem.type.isLiveStream()) {
					// A stream whose uri equals lastBadHtml skips the fetch and shows the item
					// with empty metadata.
					if (isNewBadHtml(functionItem.uri)) {
						pendingItem = functionItem;
						TrackInfoListener metadataCallback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(functionItem, metadata);
							}
						};
						MetadataFetchTask streamInfoTask = new MetadataFetchTask(metadataCallback);
						trackInfoTask = streamInfoTask;
						String filename = functionItem.uri;
						streamInfoTask.execute(new String[] { filename });
					} else {
						showTrackInfo(functionItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = functionItem;
					TrackInfoListener metadataCallback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(functionItem, metadata);
						}
					};
					if (functionItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						trackInfoTask = assetTask;
						try {
							String filename = functionItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when one is set.
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(functionItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
						trackInfoTask = streamInfoTask;
						String filename = functionItem.uri;
						streamInfoTask.execute(new String[] { filename });
					}
				}
			} else {
				// With no pending item, the progress dialog is removed on the next loop pass and
				// the case is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Clears the fetch state, then on the main handler closes the progress dialog, fills the info
	 * fields and shows dialog 2. With metadata, the song title goes two line breaks below the item
	 * title: "Radio" and "Tune" give "Radio", a blank line, then "Tune". The listener section
	 * lists online or offline, current and unique listeners, peak, max and bitrate, one per line.
	 * Artist, album and year are always blank here, so those sections are hidden.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Empty metadata is recognised by identity with TrackMetadata.empty(), so only
					// null or that exact instance takes the short path.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "";
						// Any non-zero status counts as online.
						trackInfoShoutcast += (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The logged label depends only on whether the uri differs from lastBadHtml.
					if (isNewBadHtml(item.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Pins share as an action when enabled. Keeps refresh only for expandable playlists, and
	 * applies a spinner requested earlier now that refreshItem exists. The base class finishes
	 * through createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; an
	 * unrecognised repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				int menuItemId;
				ShuffleMode playbackOrder = loadPlaybackOrder();
				if (playbackOrder == ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				int menuItemId;
				RepeatMode repeat = loadRepeatMode();
				switch (repeat) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share builds text from the service when it is prepared, otherwise from the local current
	 * item, and otherwise from the app name. Refresh saves state and re-expands. Shuffle entries
	 * leave handled false, so super also receives them; repeat entries count as handled only when
	 * a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String playbackTitle = audioService.getNowPlayingText();
					// The now-playing text is used only when it is non-empty and is not the "no
					// track" string. A remote current item then adds its uri after a space.
					if (playbackTitle != null && playbackTitle.length() > 0
							&& !playbackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, playbackTitle);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				startPlaylistExpand();
				handled = true;

				Analytics.logEvent("Audio", "Refresh", "Audio179804");
				Analytics.logEvent("Audio", "Refresh", null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id carries the playlist position set by onCreateItemContextMenu, and the group id
	 * names the action; an id of -1 goes to super. Ringtone, notification and alarm actions first
	 * need write-settings access, then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneAllowed) {
						if (!canWriteSystemSettings()) {
							requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, index);
						} else {
							requestStoragePermissionForSet(RingtoneManager.TYPE_RINGTONE, index);
						}
					}
					break;
				case 2: // Notification
					if (notificationAllowed) {
						if (!canWriteSystemSettings()) {
							requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, index);
						} else {
							requestStoragePermissionForSet(RingtoneManager.TYPE_NOTIFICATION, index);
						}
					}
					break;
				case 3: // Alarm
					if (alarmAllowed) {
						if (!canWriteSystemSettings()) {
							// 3 stands for the alarm here; requestStoragePermissionForSet and
							// onRequestPermissionsResult map it to RingtoneManager.TYPE_ALARM.
							requestWriteSettingsPermission(3, index);
						} else {
							requestStoragePermissionForSet(3, index);
						}
					}
					break;
				case 4: // Share
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem actionItem = playlist.getItem(index);
							if (actionItem != null) {
								String shareText = describeItem(actionItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // Track Info
					if (playlist != null) {
						AudioItem functionItem = playlist.getItem(index);
						if (functionItem != null) {
							functionItem.type.isLiveStream();
							// The fetch itself starts in onPrepareDialog(3), which reads
							// pendingItem.
							pendingItem = functionItem;
							showDialog(3);
						}
					}
					break;
				// Unlike group 12, this one downloads with the third argument true, and the
				// fallback intent sets AUTOPLAY true.
				case 11:
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(playItem.uri, false, true);
							} else {
								// Without a bound cache service, the same action is sent as an
								// intent to AudioCacheService using the application context.
								Intent downloadIntent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev531164.app555919.extra.FROM_URI", playItem.uri);
								downloadIntent.putExtra(
										"com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							Analytics.logEvent("Audio", "Play", "Audio179804");
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(index);
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(downloadItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev531164.app555919.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra(
										"com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem cancelDownloadItem = playlist.getItem(index);
						if (cancelDownloadItem != null) {
							cacheService.cancelDownload(cancelDownloadItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both start playback at the chosen position.
				case 14:
					playTrackAt(index);
					Analytics.logEvent("Audio", "Play", "Audio179804");
					break;
				case 15:
					playTrackAt(index); 
					Analytics.logEvent("Audio", "Play", "Audio179804");
					break;
				case 16: // Pause
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; autoplay is switched off first.
					if (audioService != null && playlist != null) {
						boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (isSelectedItem) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null) {
						boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (isSelectedItem) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// Rewinds a track. The service's current track seeks to 0 and its cached progress
				// resets; any other row only resets cached progress, which needs the cache
				// service. The list redraws only when something was changed.
				case 18:
					boolean updateView = false;
					if (audioService != null && playlist != null) {
						boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (isSelectedItem) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
							updateView = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
								updateView = true;
							}
						}
					}
					if (updateView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19: // Delete cached file
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(deleteItem.uri);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev531164.app555919.extra.FROM_URI", deleteItem.uri);
								startService(downloadIntent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the row menu for a valid position, with the position as each entry's item id so
	 * onContextItemSelected can find the track. The info entry is added only when the item exists,
	 * and the ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * A null lastBadHtml makes every non-null uri count as new; a null uri never does.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; otherwise any phone type except
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M, write access is taken as granted; from M on it comes from
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSystemSettings() {
		boolean writeSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	/**
	 * Records the pending request and asks first. OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles. Cancel, the negative
	 * button or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, access is checked again. If it was granted and a
		// request is pending, the flow continues to the storage permission; otherwise the request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionForSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the types passed by requestStoragePermissionForSet: 1 ringtone, 2
	 * notification, 3 alarm. Pending state is cleared after every result, including denials and
	 * codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: // Ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Relies on pendingTrackIndex, which is set before the permission request is
					// made.
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Any value other than the three RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Stores the pending request. If storage permission is already held, it sets the sound at
	 * once, mapping 3 to the alarm type, and clears the pending state. Otherwise it either shows a
	 * rationale dialog whose OK makes the request, or requests directly. The ringtone type doubles
	 * as the permission request code.
	 */
	private void requestStoragePermissionForSet(final int ringtoneType,
												final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio179804.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRingtoneType);
										break;

									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage and a valid position. Live streams are rejected, and so are
	 * ringtones on devices without a phone. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type; each refusal shows a toast instead.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem actionItem = (playlist.isValidIndex(index))
						? playlist.getItem(index) : null;
				if (actionItem != null) {
					if (actionItem.type.isLiveStream()) {
						String format = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, format, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", actionItem);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String format = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, format, Toast.LENGTH_LONG).show();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. Loaded and expanded playlists replace the local one, take
	 * the stored modes, sync into the service and redraw the list and icons. A missing file starts
	 * an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced, so the service is compared against the
				// old local playlist.
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode playbackOrder = loadPlaybackOrder();
				Playlist loadedPlaylist = Audio179804_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Apply the user-configurable modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(loadPlaybackOrder());
					updateRepeatIcon(loadRepeatMode());

					// The loaded playlist is written back so the applied modes are stored in the
					// file.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerControls();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file leads to expanding from the resource arrays.
				startPlaylistExpand();
			} else if ("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode playbackOrder = loadPlaybackOrder();
				Playlist loadedPlaylist = Audio179804_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(loadPlaybackOrder());
					updateRepeatIcon(loadRepeatMode());

					// No save follows here, because the expand request already asked the manager
					// to save after expanding.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Do nothing locally
			} else if ("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (status != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw
					// IllegalArgumentException.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Hide the progress bar
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to service broadcasts, but only while the service plays this playlist; everything
	 * else is ignored. It updates the title, the seek bar, the play/pause buttons and the blink.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra is ignored.
					if (stateName == null) {
						return;
					}
					PlaybackState state;
					try {
						state = PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// Preparing shows the pause button, stops blinking and rewinds the bar
							// and label to zero.
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop, the title is blanked only when it shows something other
							// than the "no track" string.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlayerControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Any handled state change redraws the list so row indicators follow the
					// player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						// While stopped with a real title showing, incoming text is replaced by an
						// empty string; missing or empty text shows the "no track" string.
						if (audioService != null && audioService.getState() == PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// If the service already holds a playlist that matches neither the local nor the loaded
		// one, the method returns without handing anything over. Otherwise the loaded playlist
		// takes the service's current track and state before it is installed.
		if (audioService != null && loadedPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item being
					// played. Otherwise the playing item is searched in the loaded playlist by
					// item, then by uri. For example, a track moved from row 3 to row 5 is found
					// at 5.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = loadedPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state so the new list shows the same playing or paused marker.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Builds an empty template with the stored modes and stores it as the manager's current
	 * playlist. It then sends EXPAND with the four resource array ids, the file name and a
	 * save-after-expanding flag, and shows the spinner until PLAYLIST_EXPANDED or an expansion
	 * error arrives.
	 */
	private void startPlaylistExpand() {
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio179804_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		String storageKey = "Audio179804/playlist_555919_531164_179804";
		expander.path = storageKey;
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadPlaybackOrder();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();
		Playlist template = expander.build();
		Audio179804_PlaylistManager.setCurrentPlaylist(template);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179804_track_files);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179804_track_titles);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179804_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179804_track_types);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179804_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved file no older than maxAgeMs. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMs) {
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.action.LOAD", null,
				this, Audio179804_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179804_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(playlistIntent);
	}

	/**
	 * The playlist to save is handed over as the manager's current playlist before the SAVE intent
	 * is sent.
	 */
	private void savePlaylistFile() {
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app555919.Audio179804.PlaylistManager.action.SAVE", null,
				this, Audio179804_PlaylistManager.class);
		String filename = "Audio179804_playlist.json";
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", filename);
		Audio179804_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
	 * "listIndex" position stored by savePlaybackState and handles a pending reload.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio179804));
			} else {
				PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				final int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (reloadPending && playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
					playTrackAt(0);
				}
				reloadPending = false;
			}
		}
	}

	/**
	 * Moves the cursor and, when both adapter and service exist, gives the service this playlist
	 * and sends a play intent for the index. The title view is dropped so it refreshes; if
	 * unbound, the same intent is used to bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so without an adapter nothing plays even though the
		// cursor moved.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
			startService(startIntent);
	
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Builds share text from title, artist, album and year, plus the uri for remote items. For
	 * example, title "Song", artist "A", no album, year "1999" and a remote uri give "Song (A,
	 * 1999) <uri>" inside the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (text != null && text.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// With no title, only the uri is used, or an empty string if it has none.
				text = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the first fully visible row, with -1 becoming 0, plus the playlist's player state
	 * name and current index in this activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service plays this playlist;
	 * otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs the local one.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * With no refresh item yet, the request is remembered in progressShowing for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressShowing = false;
	}

	/**
	 * SEQUENTIAL resets the drawable and uses activeIconColor. SHUFFLE only retints with
	 * normalIconColor and keeps the current drawable.
	 */
	private void updateShuffleIcon(ShuffleMode playlistMode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist, shuffling it when turning shuffle on, then does the
	 * same for the service's playlist. The icon is redrawn, the mode is saved under
	 * "PLAYLIST_MODE", and an optional toast is shown.
	 */
	private void setPlaylistMode(ShuffleMode playbackOrder, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
			if (playbackOrder == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				audioPlaylist.shuffleMode = playbackOrder;
				if (playbackOrder == ShuffleMode.SHUFFLE) {
					if (playlist != null) {
						// The service's playlist is reshuffled only when its order differs from
						// the local one, so when both hold the same object it is shuffled once.
						if (!audioPlaylist.hasSameOrder(playlist)) {
							audioPlaylist.shuffle();
						}
					} else {
						audioPlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(playbackOrder);
		// The same preferences file is read by loadPlaybackOrder and loadRepeatMode.
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}

		// Indicate the state of the shuffle mode to the user
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF and the default case use the plain repeat icon with activeIconColor. ONE_TRACK switches
	 * to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both are tinted with
	 * normalIconColor.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatModeIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatModeIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatModeIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// setColorFilter replaces the previous filter, so normalIconColor is the tint
					// that ends up shown.
					repeatModeIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatModeIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the icon, saves it under
	 * "REPEAT_MODE" and shows an optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Indicate the state of the repeat mode to the user
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The stored name wins and defaults to OFF. The playlist, the service and finally OFF are
	 * consulted only if the preferences object is null. A stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as loadRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadPlaybackOrder() {
		ShuffleMode playbackOrder = null;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			playbackOrder = ShuffleMode.valueOf(settings.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackOrder = audioService.getShuffleMode();
			} else {
				playbackOrder = ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	private void showToast(String text) {
		if (statusToast == null) {
			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (statusToast != null) {
			statusToast.setText(text);
			statusToast.show();
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside tap reaches onCancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Audio179804.this);
		dialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * A color of -1 leaves the control bar background unchanged; the icon color is always
	 * reapplied.
	 */
	@Override
	protected final void applyThemeColors(int color, int iconColor) {
		if (color != -1) {
			controlsBackgroundColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColorScheme(iconColor);
	}

	// -1 takes the icon color from the toolbar theme
	private void applyColorScheme(int iconColor) {
		if (iconColor == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				normalIconColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, themeId));
			} 
		} else {
			normalIconColor = iconColor;
		}
		// The active tint starts equal to the normal one and is replaced by
		// ThemeUtils.getInactiveColor when the toolbar theme resolves.
		activeIconColor = normalIconColor;
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeIconColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, themeId), normalIconColor);
		}

		// Music control images - tint to allow matching text color
		ImageView controlImage = (ImageView) findViewById(R.id.play);
		if (controlImage != null) {
			controlImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = (ImageView) findViewById(R.id.pause);
		if (controlImage != null) {
			controlImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		// The current track title and time elapsed text labels
		TextView controlLabel = (TextView) findViewById(R.id.track_title);
		if (controlLabel != null) {
			controlLabel.setTextColor(normalIconColor);
		}
		controlLabel = (TextView) findViewById(R.id.time_current);
		if (controlLabel != null) {
			controlLabel.setTextColor(normalIconColor);
		}
		controlImage = (ImageView) findViewById(R.id.prev);
		if (controlImage != null) {
			controlImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = (ImageView) findViewById(R.id.next);
		if (controlImage != null) {
			controlImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (controlImage != null) {
			controlImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (controlImage != null) {
			controlImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		controlLabel = (TextView) findViewById(R.id.time_total);
		if (controlLabel != null) {
			controlLabel.setTextColor(normalIconColor);
		}
	}

	/**
	 * onCreate's findViewById lookups assume the audio_main layout set here.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the shared static AdHelper with the "none" key.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses() {
		String[] activityValues = getResources().getStringArray(R.array.activity_000_classes);
		return activityValues;
	}

	/**
	 * Negative indices are ignored; any other row starts playing and is logged.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			Analytics.logEvent("Audio", "Play", "Audio179804");
		}
	}

	private static AdHelper adHelper = new AdHelper();

	/**
	 * Track info listener that forwards metadata to showTrackInfo for one item and records failed
	 * pages.
	 */
	static final class Audio179804$16 implements TrackInfoListener {
		final Audio179804 activity;
		final AudioItem item;

		Audio179804$16(Audio179804 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}

		/**
		 * Codes -1 and -3 store the html argument in lastBadHtml; other codes are ignored.
		 */
		public final void onLoadError(String html, int code) {
			switch (code) {
			case -1:
			case -3:
				activity.lastBadHtml = html;
				return;
			}
		}
	}

	/**
	 * Fills artist, album and year from metadata, or blanks them when it is null, then opens
	 * dialog 2 with the item's title and description.
	 */
	static final class Audio179804$17 implements TrackInfoListener {
		final Audio179804 activity;
		final AudioItem item;

		Audio179804$17(Audio179804 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackMetadata meta) {
			activity.removeDialog(3);
			activity.trackInfoTitle = item.title;
			if (meta != null) {
				activity.trackInfoArtist = meta.artist;
				activity.trackInfoAlbum = meta.album;
				activity.trackInfoYear = meta.year;
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the info dialog with only the item's title and description and logs the asset
	 * descriptor error.
	 */
	static final class Audio179804$18 implements Runnable {
		final Audio179804 activity;
		final AudioItem item;

		Audio179804$18(Audio179804 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Closes the progress dialog and shows a toast saying the track info could not be fetched.
	 */
	static final class Audio179804$19 implements Runnable {
		final Audio179804 activity;

		Audio179804$19(Audio179804 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast taost = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			taost.show();
		}
	}
}
