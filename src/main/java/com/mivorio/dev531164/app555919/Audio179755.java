/*
 * Runs one playlist screen. It builds or loads the playlist, binds to AudioService for playback,
 * and mirrors the service's state in a seek bar, time fields, a title and the play/pause buttons.
 * Loading, expanding and saving are sent to Audio179755_PlaylistManager as intents, and its
 * answers come back as broadcasts; PlaylistManagerReceiver swaps in the new list and pushes it to
 * the service through syncServicePlaylist. AudioServiceReceiver turns playback broadcasts into UI
 * updates, but only while the service plays this screen's list. Receivers and the service binding
 * are set up in onStart and torn down in onStop, so views and the service can be null outside that
 * window.
 */
package com.mivorio.dev531164.app555919;

import android.Manifest;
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

import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the adapter's context-menu and
 * row-click listener; refreshList passes this three times when it builds the adapter.
 */
public class Audio179755 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	// - Fields ---------------------------------------------------
	private static boolean enabledByDefault = true;
	/**
	 * Static, so one helper is shared by every instance; shouldShowAds is the only place here that
	 * reads it.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	/**
	 * Set by applyThemeColors(int, int) only when a real colour arrives (anything but -1), then
	 * painted onto the music controls group.
	 */
	private int backgroundColor;
	/**
	 * Created in onCreate. Receivers and handlers call getAdapter() on it directly, so it must
	 * exist before onStart registers them.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Filled by playbackConnection when the bind completes and cleared in onDestroy. While it is
	 * null, most handlers skip service work and the seek bar stays disabled.
	 */
	private AudioService audioService;
	/**
	 * Non-null only between onStart and onStop. onStop unregisters each receiver and nulls it, so
	 * the next onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The list shown in the RecyclerView. It is replaced as a whole after a load or expand, and
	 * also when the service already holds a list that isSameAs this one, so a saved reference can
	 * point at an older object.
	 */
	private Playlist playlist;
	/**
	 * Looked up lazily by the setters below. onStop nulls trackTitleView and seekBar, so both are
	 * found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
	 */
	private boolean retainingConfig;
	/**
	 * Decided in onCreate through Playlist.isExpandable, or restored from saved state. When true,
	 * the list comes from the manager's JSON file, onStop saves it back and onRestart may reload
	 * or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected, or a refreshList call while a service is connected,
	 * starts track 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
	 * onPrepareDialog(2) scrolls back to it, and each new info request resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These fields feed dialog 2. A null or empty value hides that section's heading, line and
	 * text, except the title, which shows a placeholder. All of them are saved and restored with
	 * the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), read in
	 * onPrepareDialog(3), and cleared when the fetch ends or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True while dialog 2 should be up. onPrepareDialog(2) fills nothing when it is false, and
	 * both ways of dismissing the dialog clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	Cancellable pendingTask;
	/**
	 * Written by ItemPlayerListener.onLoadError and read by isNewTrackInfo against item uris.
	 * Being volatile, a write from any thread is visible to the UI thread's next read.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * The last text passed to setTrackTitle. It is kept even while the title view is missing, so
	 * onSaveInstanceState can store it and onCreate can put it back.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistLoader playlistLoader;
	/**
	 * bindRequested stops onStart from binding a second time before the connection reports back.
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * All three start false. That keeps the ringtone, notification and alarm entries out of the
	 * context menu and makes their handlers do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates both the share entry in the context menu and its handler.
	 */
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action entirely instead of pinning it to
	 * the action bar.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on every blink tick. A tick that finds it true shows the time, and one that finds it
	 * false hides it.
	 */
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed, so the runnables posted to it, such as the
	 * info-dialog ones, run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate; it stays -1 until then or when no display is
	 * returned.
	 */
	private int lastRotation = -1;
	private View trackInfoView;
	/**
	 * Set when the refresh spinner is asked for before the menu item exists. onCreateOptionsMenu
	 * shows the spinner once it finds the item, and both showRefreshProgress and
	 * hideRefreshProgress clear the flag.
	 */
	private boolean refreshProgressPending;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Tints for the controls. applyThemeColors overwrites both from the theme, and the shuffle and
	 * repeat indicators switch between them to show on and off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Null when the refresh item was removed or the menu is not built yet; showRefreshProgress
	 * then falls back to the pending flag.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set by cacheConnection. While it is null, the download and delete actions in the context
	 * menu send intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	// runtime permission request management
	private int pendingRequestCode = -1;
	/**
	 * Both hold -1 when no ringtone request is in flight. onActivityResult checks both before
	 * resuming a saved request.
	 */
	private int pendingPosition = -1;

	/**
	 * Passed to AdsConfig.getAppName as it is when the fallback share text is built.
	 */
	int appNameId = -1;
	
	/**
	 * Replaced from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks do nothing until setCurrentTimeText has looked up the time view.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	
	// - Nested Classes -------------------------------------------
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
	 * Turns service broadcasts into UI updates. Every action is dropped unless
	 * isPlayingThisPlaylist holds, so events for another list played by the service leave this
	 * screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
				// A missing or unknown state is ignored.
				if (stateStr == null) {
					return;
				}
				AudioService.PlaybackState newState;
				try {
					newState = AudioService.PlaybackState.valueOf(stateStr);
				} catch (IllegalArgumentException e) {
					return;
				}

				// Each state sets the buttons and the time display. Paused is the only state that
				// starts the blink timer; every other handled state stops it and forces the time
				// visible.
				switch (newState) {
					case Preparing:
						if (audioService != null) {
							// The service already has the new track's text while preparing, so the
							// title changes before sound starts.
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);

						// Always show the time when we're preparing one
						// to play
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						break;
						
					case Playing:
						// Re-reads duration, position and title from the service, and restarts the
						// one-second ticker if the service reports playing.
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						
						// Always show the time when we're playing
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					
					case Paused:
						updatePlayPauseButtons(false);
						
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						
						break;
					
					case Stopped:
						// Remove progress from seek bar
						if (seekBar == null) {
							// onStop nulls seekBar, so it is looked up again here before the
							// reset.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						// Always show time when stopped
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// Leave "No track" message, clear other messages
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;

					default:
						break;
				}

				// Update rows to show correct play/pause icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are rebound after every state, Paused included. recyclerView was set in
				// onCreate, before onStart registers this receiver.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// syncPlaybackUi takes from getDuration. A missing extra reads as 0.
					int pos = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newNowPlayingText = intent.getStringExtra(
						"com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
				
				// A missing or empty text shows the no-track string. A real text is blanked when
				// the service is stopped and the title currently shows something other than that
				// string, so a stopped player does not keep an old title.
				if (newNowPlayingText == null ||
						newNowPlayingText.length() == 0) {
					newNowPlayingText = getString(R.string.no_track);
				}
				else {
					// Clear message when stopping
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							(statusText != null && !statusText.equals(
							getString(R.string.no_track)))) {
						newNowPlayingText = "";
					}
				}
				
				setTrackTitle(newNowPlayingText);
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
				// Handled by the now playing text broadcast
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the title as it was.
				String errMsg = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
				
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}
	
	/**
	 * Answers the manager requests sent by loadPlaylistFromFile, expandPlaylist and
	 * savePlaylistToFile. The loaded or expanded list is read from
	 * Audio179755_PlaylistManager.getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before the swap, because afterwards playlist points at the new object.
				// It is true when the connected service has no list or holds one isSameAs ours,
				// and false while the service is not connected.
				boolean wasPlayingOurList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// The modes come from shared preferences, so the user's current choices override
				// whatever the file stored.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loaded = Audio179755_PlaylistManager.getCurrentPlaylist();
				
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Gives the service the new list, with its cursor moved onto the playing track
					// where that track can be found.
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Now that it's loaded OK, save it back out (with changes
					// to repeat mode/shuffle)
					savePlaylistToFile();
					
					// The list is handed over again here because syncServicePlaylist returns
					// early, without calling setPlaylist, when the two lists are unrelated.
					if (wasPlayingOurList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					// Update seek bar, time, track title, and buttons to show
					// correct state
					syncPlaybackUi();
					
					// Always show time when paused
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file came back, so the list is rebuilt by expanding from
				// resources instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do at the moment
			}
			else if ("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same capture as for a load. This branch does not save afterwards, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean wasPlayingOurList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expanded = Audio179755_PlaylistManager.getCurrentPlaylist();
				
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (wasPlayingOurList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs even when no list came back, so the spinner is always removed after an
				// expand.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus. ERROR_EXPANDING is the only status that has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Stop any "Refresh" animations
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Updates the seek bar and current time fields while media is playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int pos;
				
				if (seekBar != null) {
					// getPosition returns -1 when there is no position; the time then reads 0:00.
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					// Keep ticking only while the service is playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Completes the bind started in onStart or playTrackAt. The binder is cast to ServiceBinder
	 * and its serviceRef to AudioService, so any other binder type throws ClassCastException.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Audio service may be stopped or playing, and the
			// state, position, and track may be different
			syncPlaybackUi();
			
			// Always show time when paused
			if (audioService.getState() ==
					AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			// Make sure we have the latest playlist status back
			// from the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A non-empty service list that isSameAs() ours replaces our copy, so the
				// cursor and state follow the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If it is our playlist, take over its current state
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Nothing played yet, hand our playlist to the service
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				
				// A refresh requested before the service was connected is carried out here by
				// starting the first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			
			// Sync the shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection object for the cache service. When connected, it records the service and passes
	 * the fixed file name to requestPlay.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			cacheService.requestPlay("Audio179755_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The playlist loader belongs to this binding and is dropped on disconnect.
			playlistLoader = null;
		}
	};
	
	// - Methods --------------------------------------------------
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 keeps the previous background. The text colour always goes on to the one-argument
	 * overload, where -1 means read the colour from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;

			LinearLayout musicGroup = (LinearLayout) findViewById(R.id.music_controls);
			if (musicGroup != null) {
				musicGroup.setBackgroundColor(this.backgroundColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used for the write-settings screen opened by
		// requestWriteSettingsPermission. The result code is ignored; the permission is checked
		// directly, and a granted one resumes the saved request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Settings are good, so now if we have a pending save,
				// save it now
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					// Continues into the storage-permission step with the command and row saved
					// before the user left for settings.
					requestStoragePermissionAndSave(pendingRequestCode, pendingPosition);
				}
			}
			else {
				// Clear the pending save settings
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's cursor. Prev and
	 * next drive the service only while it plays this list; otherwise they move the local cursor
	 * and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The service receives this playlist before every play, replacing whatever
					// list it held.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					
					// The intent targets the service's own class with its play action. With no
					// playlist, the track index falls back to 0.
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					
					startService(playIntent);
					
					Analytics.logEvent("Audio", "Play", "Audio179755");
				}
				break;
				
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
				
			case R.id.prev: {
				// audioService cannot be null here, because isPlayingThisPlaylist checks it.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					
					// Note that we're leaving the currently selected
					// index alone, since we're not changing what's playing
					// yet
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
				
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					// Note that we're leaving the currently selected
					// index alone, since we're not changing what's playing
					// yet
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
				
			case R.id.indicator_shuffle:
				// Click toggles the mode, and the icon lights when it's on
				if (getShuffleMode() ==
						ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, not only
					// SHUFFLE.
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
				
			case R.id.indicator_repeat:
				// Click cycles through modes, and the icon lights when it's on
				RepeatMode newRepeatMode = RepeatMode.OFF;
				RepeatMode currentRepeatMode = getRepeatMode();
				
				// Example: from OFF one click gives ONE_TRACK, a second gives ALL_TRACKS and a
				// third gives OFF again, with a different toast at each step.
				switch (currentRepeatMode) {
					case OFF:
						newRepeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(newRepeatMode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newRepeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(newRepeatMode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newRepeatMode = RepeatMode.OFF;
						setRepeatMode(newRepeatMode,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				
				break;
		}
	}

	/**
	 * Builds the controls and the list, restores the track-info and menu state, then picks where
	 * the playlist comes from. An expandable list is loaded from the manager's file; any other
	 * list is built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Audio179755_activity_title);

		// The controls are inflated from a stub. NO_ID keeps the inflated root's own id, so
		// findViewById(R.id.music_controls) in applyThemeColors can still find it.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View inflatedView = musicStub.inflate();
			if (inflatedView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		// Register event handlers for playback control buttons
		if (playButton == null) {
			// Buttons are cached in fields because updatePlayPauseButtons swaps their visibility
			// often.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Register event handlers for playlist mode indicators
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean trackInfoRequested;
		
		// A restored instance gets back the track-info fields, the title text and the menu flags,
		// so the screen looks the same after a rotation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in flight and an open info dialog both count as requested; either one makes
			// the file load below accept only a maximum age of 0.
			trackInfoRequested = pendingTrackItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}

		refreshPending = false;

		// When the manager is already loading or expanding, no new request is sent; the result
		// arrives later as a broadcast.
		if (!Audio179755_PlaylistManager.isLoadingOrExpanding(this)) {
			// first check if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio179755_track_types,
					R.array.Audio179755_track_files);

			if (playlistExpandable) {
				// The refresh item is offered, and the list comes from the manager's file.
				// 86400000 ms works out as 24 × 60 × 60 × 1000.
				needRefreshAction = true;

				// Load from file, accepting a copy up to a day old unless
				// track info is being shown
				loadPlaylistFromFile((!showingTrackInfo && !trackInfoRequested) ?
						86400000L : 0L);
			}
			else {
				// A non-expandable list is built synchronously from the four resource arrays, so
				// it can be shown at once without the manager.
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio179755/playlist_555919_531164_179755";

				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Audio179755_track_files,
						R.array.Audio179755_track_titles,
						R.array.Audio179755_track_descriptions,
						R.array.Audio179755_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();

				playlist = resourceExpander.build();

				// refreshPending was cleared just above, so this call only shows the list and
				// restores the scroll position; no playback starts.
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes this; a restored instance already read both flags
				// from the bundle.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio179755_track_types,
						R.array.Audio179755_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// The playlist manager is currently expanding the
			// playlist, so show the loading progress icon
			if (Audio179755_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume buttons control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 makes the controls take their colours from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Dialog ids: 3 is the indeterminate progress shown while track info is fetched, and 2 is the
	 * info dialog built on the inflated track-info layout. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling cancels the fetch, forgets the item and removes the dialog,
						// so the next request builds a fresh one. With no pending task, nothing
						// changes.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							
							removeDialog(3);
						}
					}
				});
				
				break;
					
			case 2: {
				// Kept in a field because onPrepareDialog and onSaveInstanceState look up its
				// child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
						this).setCancelable(true).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both ways of dismissing clear the flag, so a later restore does not
						// reopen the dialog.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			
				dialog = builder.create();
			}
				
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * Removes the share and refresh items when they are switched off, and shows any spinner that
	 * was asked for before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			// If share is turned on, we always show share button in
			// actionbar and make it an icon
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Only offer the refresh menu item when it is needed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * The service object is dropped here but not unbound; unbinding happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancel any pending track info task
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	/**
	 * Items not marked handled fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.share:
				String msg = "";
				// While the service has a prepared track, the text comes from its now-playing
				// text, with the uri added for remote items. Otherwise it describes the playlist's
				// current item.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, nowPlayingText);
					}
					
					AudioItem playing = audioService.getCurrentItem();
					if (playing != null && playing.isRemote()) {
						if (msg.length() > 0) msg += " ";
						msg += playing.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						msg = describeTrack(playlist.getCurrentItem());
					}
				}
				
				// Fallback when nothing is known about the track.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
				}
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, msg);
				
				startActivity(share);
				
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position and cursor are saved before the expansion replaces the
				// playlist.
				savePlaybackState();
				
				expandPlaylist();
				
				Analytics.logEvent("Audio", "Refresh", "Audio179755");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
				
			// The shuffle entries leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				// The repeat entries count as handled only when a playlist exists.
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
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
				break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Every pause stores the scroll position, the player state and the cursor in the activity's
	 * preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save the list position, playlist state, and current track
		savePlaybackState();

		retainingConfig = false;
	}
	
	/**
	 * Runs each time a dialog is shown. For id 2 it fills the info views from the trackInfo
	 * fields; for id 3 it starts the fetch for pendingTrackItem and picks the task by the kind of
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Nothing is filled if the flag was cleared or the layout was never inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			TextView titleView = (TextView) trackInfoView.findViewById(
					R.id.title_text);
			if (titleView != null) {
				if (trackInfoTitle != null &&
						trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				}
				else {
					// An empty title shows a placeholder instead of hiding the row.
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			// Artist, album, year, server info and description all follow one rule: a non-empty
			// value shows the heading, divider line and text, and null or empty hides all three.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					// Restore the ScrollView to the saved
					// trackInfoScrollY value
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
							R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the new text's height
						// is known.
						scrollView.post(new Runnable() { 
							@Override
							public void run() { 
								scrollView.scrollTo(0, trackInfoScrollY); 
							} 
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			
			if (item != null) {
				// A live stream asks its server for status unless this uri was the last to fail;
				// in that case the dialog opens with empty metadata. Other items read tags from a
				// packaged asset or from the uri.
				boolean isStream = item.type.isLiveStream();
				
				if (isStream) {
					if (isNewTrackInfo(item.uri)) {
						pendingTrackItem = item;
						ItemPlayerListener listener =
								new ItemPlayerListener(this,
								item);
						MetadataFetchTask task =
								new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfoDialog(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = item;
					
					MetadataListener listener =
							new MetadataListener(this, item);
					
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						try {
							// Assets sit under the playlist's folder when it has one. Example:
							// folder "music" and uri "a.mp3" open music/a.mp3.
							String filename = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								filename = playlistFolder + "/" + filename;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(
									filename);
							
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							// A missing asset drops the pending state and posts ErrorInfoRunnable,
							// which still shows the dialog with the title and description.
							e.printStackTrace();
							
							pendingTask = null;
							pendingTrackItem = null;
							
							if (handler != null) {
								handler.post(new ErrorInfoRunnable(this, item));
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// With no item, the progress dialog is removed and a toast is posted, and the
				// failure is logged.
				if (handler != null) {
					handler.post(new ToastErrorRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens. A repeat
	 * mode without its own case maps to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItemToCheck = null;
				
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleItemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					shuffleItemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				
				if (shuffleItemToCheck != null) {
					shuffleItemToCheck.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem repeatItemToCheck = null;
				int repeatItemId;
				
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				
				repeatItemToCheck = repeatMenu.findItem(repeatItemId);
				if (repeatItemToCheck != null) {
					repeatItemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * A denied or cancelled request does nothing beyond clearing the pending pair below.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes 1 to 3 match the ringtone command groups. pendingPosition carries
			// the track position through the permission round trip.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingPosition,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsRingtone(pendingPosition,
							RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}
		
		// Clear the data
		pendingRequestCode = -1;
		// Cleared for every request code, including codes passed on to the superclass.
		pendingPosition = -1;
	}

	/**
	 * Coming back from stopped, an expandable list follows the manager's last status: re-expand
	 * when it was expanded, reload the file when it was saved, and nothing for any other status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status =
					Audio179755_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks a configuration change; the flag lasts until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match the ones read in onCreate. The scroll offset is taken only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the item lets the restored instance's onPrepareDialog(3) find it again.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the service, registers the three receivers and redraws the controls. onStop undoes the
	 * bind and the receivers, so the two methods must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		Intent startIntent;
		
		// Bind to the audio service, starting it if needed
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				// The start action and player type travel on the bind intent. bindService with
				// BIND_AUTO_CREATE creates the service if needed but does not deliver this intent
				// to onStartCommand.
				startIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null,
						this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
				
				bindService(startIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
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
		
		// Add ringtone receiver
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
					"com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}
		
		// If the service is not connected yet, the seek bar stays disabled until
		// onServiceConnected runs this again.
		syncPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is saving or expanding, cancels the cache sync,
	 * unbinds without stopping playback, and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Update playlist
		if (playlistExpandable && !Audio179755_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from audio service, but leave playing if
		// it gets started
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
		
		// Nulled so the views are looked up again after a restart. A null title view also makes
		// syncPlaybackUi fetch the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Removes any spinner and resets the pending flag.
		hideRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
	 * and item ids carry the row position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(6,
						itemPosition,
						0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
				
			// The ringtone entry also needs telephony hardware, on top of the flag.
			if (ringtoneAllowed && hasPhoneHardware()) {
				menu.add(1,
						itemPosition,
						0,
						R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed) {
				menu.add(2,
						itemPosition,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(3,
						itemPosition,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(4,
						itemPosition,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; the group id picks the
		// action.
		int position = item.getItemId();
		boolean handled;
		
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: // ringtone
					// Without write-settings access, the user is first sent to the system screen
					// and the flow resumes in onActivityResult with code 50. With access, it goes
					// straight to the storage-permission step.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(1, position);
							break;
						}
						requestWriteSettingsPermission(1, position);
					}
					break;
					
				case 2: // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(2, position);
							break;
						}
						requestWriteSettingsPermission(2, position);
					}
					break;
					
				case 3: // alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(3, position);
							break;
						}
						requestWriteSettingsPermission(3, position);
					}
					break;

				case 4: // share
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							// A missing item or a missing playlist shows an error toast instead of
							// opening the share sheet.
							AudioItem track = playlist.getItem(position);

							if (track != null) {
								String msg = describeTrack(track);

								if (msg.length() == 0) {
									msg = getString(R.string.listening_to,
											AdsConfig.getAppName(this, appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
					
				case 6: // track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							
							pendingTrackItem = selectedItem;
							// onPrepareDialog(3) reads pendingTrackItem to start the fetch.
							showDialog(3);
						}
					}
					break;
					
				case 11: { // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						
						// Live streams and items not marked downloadable are never queued.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// With a connected cache service the download is called directly;
								// otherwise the same request goes out as an intent, with AUTOPLAY
								// true for this entry.
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							Analytics.logEvent("Audio", "Play", "Audio179755");
						}
					}
					break;
				}
					
				case 12: { // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
								// break leaves the switch here, skipping the intent fallback
								// below.
								break;
							}
							Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}
					
				case 13: { // cancel download
					// Cancelling needs the connected cache service; there is no intent fallback.
					if (playlist != null &&
							cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
					
				case 14: // play
					playTrackAt(position);
					Analytics.logEvent("Audio", "Play", "Audio179755");
					break;
					
				case 15: // play
					playTrackAt(position);
					Analytics.logEvent("Audio", "Play", "Audio179755");
					break;
					
				case 16: // pause
					// Pause and stop act only on the row that is current in the list the service
					// is playing.
					if (audioService != null && playlist != null &&
							(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
					
				case 17: // stop
					if (audioService != null && playlist != null &&
							(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
					
				case 18: // restart
					if (audioService != null && playlist != null) {
						// For the playing row, the service seeks to 0 and the cached progress
						// resets. For any other row, only the cached progress resets, and only
						// when a cache service is connected. Rows are redrawn when either
						// happened.
						boolean restart = (playlist.isSameAs(
								audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						
						if (restart) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
						}
						else {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
								restart = true;
							}
						}
						
						if (restart) {
							// Update the row view so it doesn't show
							// the old progress
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case 19: { // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
				}
					
				default:
					// Unknown groups return the superclass result directly, skipping handled =
					// true.
					return super.onContextItemSelected(item);
			}
			
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			Analytics.logEvent("Audio", "Play", "Audio179755");
		}
	}
	
	/**
	 * -1 reads the active colour from the toolbar theme's text colour and keeps the old value when
	 * there is no such theme. The inactive colour defaults to the active one and is replaced by
	 * the theme's when present. Transport buttons, times and title use the active colour; shuffle
	 * and repeat start with the inactive one.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			// Get colorPrimary from default theme if it exists
			int defaultTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (defaultTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, defaultTheme);
				this.activeColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else {
			this.activeColor = themeColor;
		}
		
		// Default to activeColor, since not all themes have
		// an inactiveColor
		this.inactiveColor = this.activeColor;
		
		// Get inactiveColor (or activeColor, via default) from default theme
		// if it exists
		int defaultTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (defaultTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, defaultTheme);
			this.inactiveColor = ThemeUtils.getInactiveColor(themedContext, this.activeColor);
		}
	
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.activeColor);
		}
		
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.activeColor);
		}
		
		ImageView prevImg = (ImageView) findViewById(R.id.prev);
		if (prevImg != null) {
			prevImg.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextImg = (ImageView) findViewById(R.id.next);
		if (nextImg != null) {
			nextImg.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImg != null) {
			shuffleImg.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImg != null) {
			repeatImg.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * Asks the manager to load the JSON file, passing maxAgeMillis as the allowed age. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		// Load playlist from JSON
		Intent playlistIntent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.action.LOAD",
				null, this, Audio179755_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179755_playlist.json");
		playlistIntent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(playlistIntent);
	}
	
	/**
	 * Stores a playlist built from the path and the current modes as the manager's current
	 * playlist, then asks the manager to expand it from the four resource arrays and save the
	 * result to the JSON file. The spinner starts at once and stops on PLAYLIST_EXPANDED or an
	 * expand error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio179755_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio179755/playlist_555919_531164_179755";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();

		// Set before startService, so the list is in place when the manager handles the intent.
		Audio179755_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179755_track_files);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179755_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179755_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179755_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179755_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Immediately put up the progress bar if the menu item
		// is available
		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter, and later calls swap its playlist. The saved scroll
	 * index is then restored from the activity's preferences.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio179755));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore the saved scroll position
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				int index = sharedPref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			
			if (refreshPending && playlist != null && audioService != null) {
				boolean isOurList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different list. Example: paused on this same list, it
				// stays paused.
				if (audioService.isStopped() || audioService.isPaused() && !isOurList) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the
	// cursor on the track that is currently playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns early, without touching the service, when the service's list neither matches the
		// current field nor isSameAs the new list. Otherwise the cursor is moved onto the playing
		// track before the new list goes to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				// Prepares the comparison used by matches() and isSameAs() just below, so it is
				// called before either of them.
				Playlist.prepare();
				
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// If the track at the playing position is still the same,
					// the cursor was probably in the same spot
					int idx = servicePlaylist.getCurrentIndex();
					// Example: service cursor 3 pointing at the playing item gives cursor 3 in the
					// new list. If the item at 3 differs, the new list is searched by item and
					// then by uri, and -1 leaves its cursor untouched.
					if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
						// See if we can find the currently playing track in the new
						// playlist and set the cursor there
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							idx = newPlaylist.indexOf(currentTrack);
							if (idx == -1) {
								// Fall back to comparing URIs if necessary
								idx = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							idx = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				
				// The player state is copied even when the two lists matched.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * The on state only changes the tint; the off state also resets the drawable.
	 */
	private void updateShuffleIndicator(ShuffleMode newMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (newMode) {
				case SEQUENTIAL:
					// Off
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// On
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					// Off
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Preferences win whenever they are available, because getString falls back to SEQUENTIAL; the
	 * playlist, the service and SEQUENTIAL are used only without preferences. A stored name that
	 * is not a ShuffleMode makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffle = null;
		
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			shuffle = ShuffleMode.valueOf(sharedPref.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			}
			else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}
	
	/**
	 * Applies the mode to both the local list and the service's list. The service list is
	 * reshuffled only when there is no local list or hasSameOrder reports a different order. Then
	 * the mode name is stored, and a toast is shown when a message is given.
	 */
	private void setPlaylistMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously on this thread before returning.
				prefEditor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable
	 * and differ in tint.
	 */
	private void updateRepeatIndicator(RepeatMode newMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (newMode) {
				case OFF:
					// off
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					// on, but only one track
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					// on, all tracks
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					// off
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Same lookup order as getShuffleMode, with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			mode = RepeatMode.valueOf(sharedPref.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its own setRepeatMode rather than through
	 * its playlist object.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// Reuse a single toast so messages replace each other
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Moves the local cursor, then starts the service at that index only if the adapter has an
	 * item there and a service is connected. Without a bound service it binds using the play
	 * intent; with one it redraws the controls.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ?
				adapter.getItem(index) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Forces syncPlaybackUi to fetch the title from the service again.
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlaybackUi();
			}
		}
	}
	
	/**
	 * Writes the first fully visible row (0 when no row is fully visible), the player state name
	 * and the cursor; refreshList reads listIndex back. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		// Save the current scroll position
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor prefEditor = sharedPref.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service is connected and isSameAs reports its list as ours; most service
	 * commands and broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Play and pause buttons share the same spot; show pause only
		// while this playlist is playing
		playing = (playing && isPlayingThisPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		
		return (manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * OK and Cancel go to the same listener, which tells them apart by the which value.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Saves the command and row first so the permission callbacks can finish the job. The request
	 * code is the command itself, and onRequestPermissionsResult maps it back to a ringtone type:
	 * 1 ringtone, 2 notification, 3 alarm.
	 */
	private void requestStoragePermissionAndSave(int ringtoneSetCommand,
			int audioItemPosition) {
		// Save which ringtone we're trying to change, in case we
		// get here by way of jumping to ask for permissions
		pendingRequestCode = ringtoneSetCommand;
		pendingPosition = audioItemPosition;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still holds the command stored at the
										// top, so the callback maps it the same way.
										ActivityCompat.requestPermissions(Audio179755.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneSetCommand);
			}
		}
		else {
			// Permission has already been granted, no prompt is necessary
			switch (ringtoneSetCommand) {
				// Other commands do nothing but still clear the pending pair.
				case 1:
					setMediaAsRingtone(audioItemPosition,
							RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setMediaAsRingtone(audioItemPosition,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setMediaAsRingtone(audioItemPosition,
							RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			
			// Clear the data
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Explains first, then opens the system write-settings screen for this package with request
	 * code 50. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneSetCommand,
			int audioItemPosition) {
		pendingRequestCode = ringtoneSetCommand;
		pendingPosition = audioItemPosition;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								// The result comes back in onActivityResult()
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}
	
	/**
	 * Before API 23 (M) the write-settings permission needs no runtime check, so the method
	 * returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}

	/**
	 * Re-reads everything from the service. The seek bar is enabled only while the service plays
	 * this list; the maximum, position, times, title and buttons are filled when a track is
	 * prepared.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int total;
			int pos;
			
			if (audioService == null ||
					!isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek range is the track duration, in whatever units getDuration and
					// getPosition share.
					seekBar.setMax(audioService.getDuration());
				
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					}
					else {
						setTotalTimeText("0:00");
					}
					
					// If the song's playing, be sure to start the ticker -
					// otherwise, don't
					if (audioService.isPlaying()) {
						// Restarts the one-second progressUpdater chain.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// Each call installs a fresh listener in place of the old one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Seek to the position the user dragged to
						if (fromUser) {
							// Only user drags seek; setProgress calls from the ticker and the
							// receivers arrive with fromUser false.
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								// The time label follows the drag even when the service is playing
								// another list.
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * statusText is updated even when no view exists, so onSaveInstanceState still has the text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getMediaTypeName(int ringtoneType) {
		String mediaType;
		
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
				
			case RingtoneManager.TYPE_RINGTONE:
				mediaType = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				mediaType = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				mediaType = getString(R.string.alarm_sound);
				break;
		}
		
		return mediaType;
	}
	
	/**
	 * Refuses when external storage is not mounted, when the row is invalid, for live streams, and
	 * for a ringtone on a device without telephony. Otherwise SetRingtoneService receives the
	 * item, the folder and the type.
	 */
	private void setMediaAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			
			if (playlist != null) {
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// A live stream can't be used as a ringtone
						String mediaType =
								getMediaTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, mediaType),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// Let the service do the work
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String mediaType = getMediaTypeName(ringtoneType);
			Toast.makeText(this,
					getString(
					R.string.unable_to_set_no_external_storage,
					mediaType),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Replaces the refresh item's view with an indeterminate progress layout.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else {
			// Show it once the menu item is available
			refreshProgressPending = true;
		}
	}

	/**
	 * The flag clears even without a menu item, so a spinner that was never shown is not shown
	 * later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		refreshProgressPending = false;
	}
	
	/**
	 * The manager reads the list from setCurrentPlaylist, so it is stored before the save intent
	 * goes out; a null playlist is handed over as it is.
	 */
	private void savePlaylistToFile() {
		// Save current playlist
		Intent saveIntent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179755.PlaylistManager.action.SAVE",
				null, this, Audio179755_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179755_playlist.json");
		Audio179755_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
    
	// Shows the track info dialog for a stream with the fetched metadata
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata trackMetadata) {
    	// The pending fetch is cleared at once, while the dialog work is posted to the handler.
    	pendingTask = null;
    	pendingTrackItem = null;
    	
		Handler handler = this.handler;
    	if (handler != null) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					
					// empty() is compared by reference, so only the very object it returns counts
					// as no metadata.
					if (trackMetadata == null || trackMetadata ==
							TrackMetadata.empty()) {
						// Just do the direct media details case
	    				trackInfoTitle = item.title;
	    				trackInfoShoutcast = "";
	    			}
	    			else {
	    				// Two line separators put the stream's current song on its own line under
	    				// the item title.
	    				String br = System.getProperty("line.separator");
	    				
	    				if (trackMetadata.getSongTitle().length() > 0) {
	    					trackInfoTitle = item.title + br + br + trackMetadata.getSongTitle();
	    				}
	    				else {
	    					trackInfoTitle = item.title;
	    				}
				
						// Build the server info text
						StringBuilder sb = new StringBuilder();
						// A non-zero status reads as online.
						sb.append(trackMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						sb.append(br);
						sb.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners));
						sb.append(br);
						sb.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
						sb.append(br);
						sb.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));
						sb.append(br);
						sb.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
				
	    				trackInfoShoutcast = sb.toString();
	    			}
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			trackInfoYear = "";
	    			trackInfoDescription = item.description;
	    			
	    			trackInfoScrollY = 0;
	    			
	    			showingTrackInfo = true;
	    			showDialog(2);
	    			
	    			// Logged after the dialog is requested, against the latest failure value.
	    			if (isNewTrackInfo(item.uri)) {
	    				Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
	    			}
	    			else {
	    				Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
	    			}
				}
			});
    	}
    }
    
    // The track-info helpers (MetadataListener, ErrorInfoRunnable) call these three around
    // filling the info fields for a file's tags.

    /** A file's info came through, so the stream whose status page failed may be asked again. */
    void clearLastBadTrackInfo() {
    	lastBadTrackInfoHtml = null;
    }

    /** Tags that were not found read as empty. */
    void convertInfoTags() {
    	if (trackInfoArtist == null) trackInfoArtist = "";
    	if (trackInfoAlbum == null) trackInfoAlbum = "";
    	if (trackInfoYear == null) trackInfoYear = "";
    }

    /** The info dialog is about to show: nothing is pending any more, and it starts at the top. */
    void prepareTrackInfoDialog() {
    	pendingTask = null;
    	pendingTrackItem = null;
    	trackInfoScrollY = 0;
    }

    /**
     * Example: after a failure is recorded for uri U, asking again for U returns false and the
     * dialog opens with empty metadata; any other non-null uri returns true. A null argument is
     * never new.
     */
    private boolean isNewTrackInfo(String newBadTrackInfoHtml) {
    	return (newBadTrackInfoHtml != null &&
    			(lastBadTrackInfoHtml == null ||
    			!lastBadTrackInfoHtml.equals(newBadTrackInfoHtml)));
    }

	/**
	 * True when a connected cache service maps the uri to a path that exists on disk.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Builds the share text: title, then the non-empty artist, album and year in parentheses
	 * joined by commas, then the uri for remote items; with no title, the uri alone. Example:
	 * title "T", no artist, album "B", no year gives "T (B)". The result always goes through the
	 * listening_to format, even when empty.
	 */
	private String describeTrack(final AudioItem item) {
		String msg = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				msg = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					msg += " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) msg += ", " + album;
						if (hasYear) msg += ", " + year;
					}
					else {
						if (hasAlbum) {
							msg += album;
							if (hasYear) msg += ", " + year;
						}
						else if (hasYear) {
							msg += year;
						}
					}
					msg += ")";
				}

				if (item.isRemote()) {
					if (msg.length() > 0) msg += " ";
					msg += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				msg = item.uri;
			}
		}

		return getString(R.string.listening_to, msg);
	}

    
	/**
	 * Reconciles cache entries with the playlist and playback in the background and returns
	 * whether anything changed; onPostExecute then redraws the rows. activity must be assigned
	 * before execute, and the task reads the activity's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio179755 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean allowAutocache = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					
					// Empty object if not playing from this playlist
					AudioItem playing = (playingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int itemCount = activity.playlist.size();
					changed = false;
					
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem current = activity.playlist.getItem(i);
						
						if (current == null) continue;
						
						String uri = current.uri;
						// Matching against AudioItem.empty() makes every row count as not playing
						// while another list plays.
						boolean isPlayingThis = current.matches(playing);
						
						// Handle items in cache
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							
							// Complete a pending delete unless the cached
							// file is still usable
							if (cacheItem.saved &&
									!(cacheEnabled && activity.hasCachedFile(uri))) {
								activity.cacheService.setSaved(uri, false);
								changed = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							
							// QUEUED items start downloading only with auto-download on, and never
							// for live streams or items not marked downloadable.
							if (allowAutocache && cacheState == CacheItem.CacheState.QUEUED) {
								if (current.isDownloadable() && !current.type.isLiveStream()) {
									activity.cacheService.download(current.uri, false, false);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !isPlayingThis)) {
								// Turn off playing state if we're not actively playing it
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// Update state if we're currently playing this item,
						// otherwise leave it where we found it
						if (playingThisPlaylist &&
								isPlayingThis) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only pending deletes are completed.
					int itemCount = activity.playlist.size();
					changed = false;
					
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem current = activity.playlist.getItem(i);
						
						if (current == null) continue;
						
						String uri = current.uri;
						
						// Complete pending deletes
						if (activity.cacheService.contains(uri) &&
								activity.cacheService.getItem(uri).saved &&
								!(cacheEnabled && activity.hasCachedFile(uri))) {
							activity.cacheService.setSaved(uri, false);
							changed = true;
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.cacheService;
				}
				changed = false;
			}
			
			// Boxed result; onPostExecute casts it back to Boolean.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			
			// A cancelled run leaves the list untouched.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Callback for MetadataFetchTask, used for live streams in onPrepareDialog(3).
	 */
	final class ItemPlayerListener implements TrackInfoListener
	{
	  final Audio179755 owner;
	  final AudioItem track;

	  ItemPlayerListener(Audio179755 owner, AudioItem track)
	  {
	    this.owner = owner;
	    this.track = track;
	  }

	  public final void onLoadError(String html, int error)
	  {
	    // For error codes -3 and -1 the value is stored as lastBadTrackInfoHtml, so isNewTrackInfo
	    // refuses the same uri next time; other codes are ignored. -3 falls through into -1.
	    switch (error)
	    {
	    case -3: 
	    case -1: 
	      this.owner.lastBadTrackInfoHtml = html;
	    }
	  }

	  @Override
	  public final void onTrackInfo(TrackMetadata metadata)
	  {
	    // The metadata may be null; showTrackInfoDialog treats null like empty.
	    this.owner.showTrackInfoDialog(this.track, metadata);
	  }
	}

	/**
	 * Callback for the asset and uri tag readers. It fills the fields, clears the failed-stream
	 * marker and shows dialog 2 directly, without posting to the handler.
	 */
	final class MetadataListener implements TrackInfoListener
	{
	  final Audio179755 owner;
	  final AudioItem track;

	  MetadataListener(Audio179755 owner, AudioItem track)
	  {
	    this.owner = owner;
	    this.track = track;
	  }

	  @Override
	  public final void onTrackInfo(TrackMetadata metaData)
	  {
	    this.owner.removeDialog(3);
	    this.owner.clearLastBadTrackInfo();
	    this.owner.trackInfoTitle = this.track.title;
	    if (metaData != null)
	    {
	      this.owner.trackInfoArtist = metaData.artist;
	      this.owner.trackInfoAlbum = metaData.album;
	      this.owner.trackInfoYear = metaData.year;
	    }
	    else
	    {
	      this.owner.trackInfoArtist = "";
	      this.owner.trackInfoAlbum = "";
	      this.owner.trackInfoYear = "";
	    }
	    this.owner.trackInfoShoutcast = "";
	    this.owner.trackInfoDescription = this.track.description;
	    // Turns null tags into empty strings so none of these fields stays null.
	    this.owner.convertInfoTags();
	    this.owner.showingTrackInfo = true;
	    this.owner.prepareTrackInfoDialog();
	    this.owner.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	  }
	}

	/**
	 * Posted when the asset could not be opened; it shows the info dialog with only the title and
	 * description.
	 */
	final class ErrorInfoRunnable implements Runnable
	{
	  final Audio179755 owner;
	  final AudioItem track;

	  ErrorInfoRunnable(Audio179755 owner, AudioItem track)
	  {
	    this.owner = owner;
	    this.track = track;
	  }

	  @Override
	  public final void run()
	  {
	    this.owner.removeDialog(3);
	    this.owner.clearLastBadTrackInfo();
	    this.owner.prepareTrackInfoDialog();
	    this.owner.trackInfoTitle = this.track.title;
	    this.owner.trackInfoArtist = "";
	    this.owner.trackInfoAlbum = "";
	    this.owner.trackInfoYear = "";
	    this.owner.trackInfoShoutcast = "";
	    this.owner.trackInfoDescription = this.track.description;
	    this.owner.convertInfoTags();
	    this.owner.showingTrackInfo = true;
	    this.owner.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	  }
	}

	/**
	 * Posted when no item was pending; it removes the progress dialog and shows a toast.
	 */
	final class ToastErrorRunnable implements Runnable
	{
	  final Audio179755 owner;

	  ToastErrorRunnable(Audio179755 owner) {
	    this.owner = owner;
	  }

	  @Override
	  public final void run() {
	    this.owner.removeDialog(3);
	    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
}
