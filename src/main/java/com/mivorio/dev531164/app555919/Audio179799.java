/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls and a seek bar, and drives playback through a bound AudioService.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by the
 * Audio179799_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist, adapter refresh and service hand-off. Playback broadcasts arrive in
 * AudioServiceReceiver, and a self-reposting runnable moves the seek bar once a second while
 * playing. Shuffle and repeat modes live in a shared preferences file and are re-applied to both
 * the activity's and the service's playlist. onCreate builds views and starts the playlist,
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters. Track info goes through two managed dialogs: showing dialog 3 starts a background
 * fetch in onPrepareDialog, and its result is shown in dialog 2.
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

import java.io.File;
import java.io.IOException;

public class Audio179799 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
	 * ads are enabled for this activity.
	 */
	private static MivorioActivity.AdHelper activityHelper = new MivorioActivity.AdHelper();
	private static boolean autoPlayEnabled = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioService audioService;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Kept only while the refresh action is in the menu; when null, showRefreshProgress records
	 * its request in progressPending instead of touching the menu.
	 */
	private MenuItem refreshMenuItem;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Passed to AdsConfig.getAppName when share text falls back to the app name; -1 is handed over
	 * as is.
	 */
	int appNameId = -1;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description, saved across recreation and re-applied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are the text dialog 2 shows; each section is hidden when its string
	 * is null or empty, and all of them survive recreation through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment dialog 2 is shown until its OK button or cancel clears it; onCreate
	 * uses it to reload the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info dialog 3 is fetching; onPrepareDialog reads it to choose the fetch, and it
	 * is parcelled into the saved state while a fetch is pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancellable trackInfoTask;
	/**
	 * Address whose metadata fetch last failed, recorded by Audio179799$16.onLoadError;
	 * isNewHtmlUrl skips fetching for it. Volatile so a write from another thread is seen by the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * applies it and hideRefreshProgress clears it.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist is loaded, expanded and saved through the playlist manager service
	 * rather than built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Set while the activity is retaining state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for managed playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Sound type awaiting a permission (1 ringtone, 2 notification, 3 alarm) and the track index
	 * it applies to; -1 means nothing is pending. Both survive the round trip to the system
	 * settings screen or permission prompt.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle; saved with the instance state so the title line is
	 * restored after recreation.
	 */
	private String statusText;
	/**
	 * Cached title view; playTrackAt and onStop reset it to null, which also makes syncPlayerState
	 * rewrite the title from the service's now-playing text.
	 */
	private TextView trackTitleView;
	/**
	 * One reused toast, so repeated mode changes replace the shown message instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity, so posted runnables run on the UI thread where dialogs and views
	 * may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * With these three false, onCreateItemContextMenu adds no sound entries and
	 * onContextItemSelected ignores groups 1 to 3.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Controls the per-track Share entry (group 4); shareMenuShown controls the Share action in
	 * the options menu.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingCallback;

	/**
	 * Reads the repeat mode from the "AudioActivity" preferences file, defaulting to OFF, so the
	 * stored preference wins over the playlist's and service's own modes.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode mode = null;

		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Reached only when the preferences object is null; it then takes the mode from the
		// playlist, then the service, then OFF.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode for the shuffle mode under "PLAYLIST_MODE", defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode()
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;

		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row and the playlist's player state and current index in the
	 * activity's own preferences, separate from the mode file; refreshAdapter later scrolls back
	 * to "listIndex". Nothing is stored before the layout manager exists.
	 */
	private void savePlayerState()
	{
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION occurs when no row is fully visible, for example an empty list; row 0 is
			// stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most UI reactions are gated on this, so broadcasts and button state for a playlist the
	 * service plays from elsewhere do not disturb this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null)
			return playlist.isSameAs(audioService.getPlaylist());

		return false;
	}

	/**
	 * From API 23 the write-settings right is a special grant the user toggles in system settings;
	 * before that it is granted with the app, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Counts as having phone service unless the telephony manager exists and reports
	 * PHONE_TYPE_NONE; setAsSound refuses ringtones only in that case.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = false;
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasService = true;

		return hasService;
	}

	/**
	 * Puts an indeterminate progress view in place of the refresh icon; before the menu exists the
	 * request is deferred through progressPending.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);

		progressPending = false;
	}

	// Toggles the current time label on each tick.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// blinkVisible starts false, so the first tick hides the label and the next shows it;
			// callers set it visible right after start so it begins shown.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	private SeekBar seekBar;
	/**
	 * Each run copies the service position into the seek bar and label, then reposts itself one
	 * second later only while the service reports playing, so the loop ends by itself on pause or
	 * stop. A position of -1 means none and shows "0:00".
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * serviceBinding marks a bind in flight so onStart does not bind twice before the connection
	 * callback; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service object; everything below assumes the
			// returned service is non-null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Syncing before the playlist hand-off lets the seek bar and buttons reflect what the
			// service was already doing.
			syncPlayerState();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.stop();
			}

			// If the service already has a non-empty playlist equal to ours, its instance is
			// adopted so both share one current index and state; if it has none or an empty one,
			// ours is handed over without autoplay. A non-empty but different service playlist is
			// left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// recyclerView is dereferenced directly, so the service must not connect
						// before onCreate has set it.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				if (needsPlaylistRefresh) {
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}

			// Icons come from the saved preferences, not from the service's playlist, to match
			// what the menus show.
			updateShuffleIcon(getSavedPlaylistMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; the stale audioService reference is kept until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private AudioServiceReceiver audioReceiver;

	/**
	 * Reacts to playback broadcasts only while the service is playing this activity's playlist;
	 * every other broadcast is dropped at the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					final String stateValue = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

					// An extra that is missing or is not a PlaybackState name is ignored.
					if (stateValue == null) {
						return;
					}
					final AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(stateValue);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playbackState) {
						// Preparing shows the now-playing text and the pause button, starts
						// blinking and resets the seek bar and label to zero.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlaybackButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Paused:
							// Paused stops the blink; the label keeps whichever visibility the
							// last tick left.
							updatePlaybackButtons(false);
							if (blinkTimer != null)
								blinkTimer.stop();
							break;

						case Stopped:
							// onStop sets seekBar to null, so it is found again before it is
							// reset.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlaybackButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clears the title after a stop unless it already shows the no-track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						case Playing:
							// syncPlayerState sets the bar's maximum to the track duration and
							// starts the one-second updater.
							syncPlayerState();
							updatePlaybackButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						default:
							break;
					}

					// Rows are redrawn after every state change so their per-track indicators
					// follow the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when missing.
						int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");

					// An empty or missing text becomes the no-track string; a real text that
					// arrives while the service is stopped and a status is already shown blanks
					// the title.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Applies results from the playlist manager service: a loaded or expanded playlist replaces
	 * the current one, a failed load starts an expansion, and expansion errors hide the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			boolean playlistSynced = true;
			String action = intent.getAction();

			if ("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The new playlist is handed to the service below only when the service exists and
				// has no playlist or one equal to ours; otherwise it stays on whatever it is
				// playing.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playlistSynced = false;
				}

				// The saved preferences override the modes stored with the loaded playlist.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist loadedPlaylist = Audio179799_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// The field is replaced before syncServicePlaylist, which therefore compares
					// the service's playlist with the new one.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getSavedPlaylistMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Writes the loaded playlist back through the manager, which also publishes it
					// as the manager's current playlist.
					savePlaylist();
					if (playlistSynced) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					syncPlayerState();

					// A paused player should not blink, matching the Paused case of the playback
					// receiver.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.stop();
					}
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the load reports no playlist, the playlist is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except that no save is started here, since
				// expandPlaylist already asks for saving after expansion, and the refresh progress
				// is hidden.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playlistSynced = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist expandedPlaylist = Audio179799_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getSavedPlaylistMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (playlistSynced) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			}
			else if (!"com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");

				if (strStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	// Syncs the cache state of every track with the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads this activity's playlist and
		 * services without checking it for null.
		 */
		Audio179799 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// Set whenever a cache entry is changed, so onPostExecute redraws the list only when
			// something may look different.
			boolean dirty = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// With caching disabled, every saved flag found below is cleared.
				boolean keepSaved = CacheSettings.isCacheEnabled();
				boolean autoMode = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item for the matches check below.
					AudioItem currentItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int trackCount = activity.playlist.size();

					// The loop checks cancellation before each track, so cancel(true) from onStop
					// ends it between tracks.
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.matches(currentItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.saved) {
									// A saved entry loses its saved flag when caching is off, its
									// uri is null or empty, or its cached file no longer exists on
									// disk.
									if (!keepSaved || activity.audioCacheService == null || uri == null || uri.length() == 0
											|| !new File(activity.audioCacheService.getPath(uri)).exists()) {
										activity.audioCacheService.setSaved(uri, false);
										dirty = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// In auto-download mode a queued track is downloaded, but only
								// when it is downloadable and not a live stream.
								if (autoMode && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A track marked playing or streaming that is not the
									// service's current track of this playlist is reset to
									// STOPPED.
									if (!playlistPlaying || !currentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// The current track's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. These writes mark the list dirty
							// even when the status did not change.
							if (playlistPlaying && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dirty = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else {
					final int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.saved) {
									if (!keepSaved || activity.audioCacheService == null || uri == null || uri.length() == 0
											|| !new File(activity.audioCacheService.getPath(uri)).exists()) {
										activity.audioCacheService.setSaved(uri, false);
										dirty = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(dirty);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean dirty = (Boolean)result;

			// After onStop cancels the task no redraw is attempted.
			if (!isCancelled()) {
				if (dirty) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * On connect the cache service is kept and asked to requestPlay with the cache data file name;
	 * on disconnect pendingCallback is dropped as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestPlay("Audio179799_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingCallback = null;
		}
	};

	/**
	 * Sets the playlist index first so the service, which receives this same playlist, starts from
	 * it. The item is looked up through the adapter, so nothing plays before refreshAdapter has
	 * installed one, and an index the adapter cannot resolve does nothing after that first step.
	 */
	private void playTrackAt(final int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null ? adapter.getItem(index) : null);

		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// The start command carries the index explicitly, and autoplay is switched off first
			// so the service plays only this request.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same intent;
			// onServiceConnected then does the UI sync done here in the bound case.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlayerState();
			}
		}
	}

	/**
	 * Looks the label up lazily because it lives in the inflated controls and its cached reference
	 * may still be unset.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Applied to the playback controls and the active state of shuffle and repeat icons; both
	 * colors keep these defaults until applyTintColor sets them.
	 */
	private int playColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	// A tint of -1 means the color is taken from the toolbar theme.
	private void applyTintColor(int tintColor)
	{
		// If the toolbar theme attribute does not resolve (id 0), playColor keeps its previous
		// value.
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				playColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			playColor = tintColor;
		}
		// The indicator color is the theme's inactive variant of playColor and marks shuffle or
		// repeat as off; updateShuffleIcon and updateRepeatIcon switch between the two colors.
		indicatorColor = playColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), playColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(playColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(playColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(playColor);
	}

	/**
	 * Shows exactly one of play and pause when both exist; a playing state counts only when the
	 * service plays this activity's playlist.
	 */
	private void updatePlaybackButtons(boolean playing)
	{
		playing = (playing && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected final void applyThemeColors(final int backgroundColor, final int tintColor)
	{
		// A background of -1 leaves the current background unchanged; the tint is applied in
		// either case.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.backgroundColor);
		}
		applyTintColor(tintColor);
	}

	private int backgroundColor;

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Delegates to the shared helper, passing "none" as its key.
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Coming back from Settings after requested permission to set the sound.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The sound is set only if a type and track were pending; the flow continues with
				// the storage permission step.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
			}
			else {
				// Without the write-settings grant the pending request is dropped, so a later
				// grant does not act on it.
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Clicks on play, pause, prev, next and the two indicators come here, as onCreate
		// registers this activity as their listener.
		if (view != null) {
			int viewID = view.getId();

			if (viewID == R.id.play) {
				if (audioService != null) {
					// Play hands the playlist to the service each time and starts it at the
					// current index (0 without a playlist), so it resumes this playlist even if
					// the service held another one. Nothing happens before the service is bound.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					Analytics.logEvent("Audio", "Play", "Audio179799");
				}
			}
			else if (viewID == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (viewID == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (viewID == R.id.prev) {
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the highlighted row moves, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// with the new state.
				if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewID == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; from
				// ONE_TRACK a tap selects ALL_TRACKS and toasts the repeating-all message.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Context menu items carry the track position as item id and the action as group id, matching
	 * the menu.add calls in onCreateItemContextMenu. An id of -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int index = item.getItemId();
		int group = item.getGroupId();
		boolean consumed = true;

		if (index != -1) {
			switch (group) {
				case 1: // Ringtone, if applicable.
					if (ringtoneAllowed) {
						// Sound types first need the write-settings grant; without it the user is
						// sent to system settings, and onActivityResult picks the request up
						// again.
						if (canWriteSettings())
							requestStorageAndSet(1, index);
						else
							requestWriteSettings(1, index);
					}
					break;

				case 2: // Notification sound, if applicable.
					if (notificationAllowed) {
						if (canWriteSettings())
							requestStorageAndSet(2, index);
						else
							requestWriteSettings(2, index);
					}
					break;

				case 3: // Alarm sound, if applicable.
					if (alarmAllowed) {
						if (canWriteSettings())
							requestStorageAndSet(3, index);
						else
							requestWriteSettings(3, index);
					}
					break;

				case 4: // Share, if applicable.
					if (shareAllowed) {
						// The share text comes from buildNowPlayingText for the chosen row; a
						// missing playlist or item shows an error toast and starts nothing.
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									String itemName = AdsConfig.getAppName(this, appNameId);
									nowPlaying = getString(R.string.listening_to, itemName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				case 6: // Track Info, if applicable.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							// Both branches do the same; onPrepareDialog decides between
							// live-stream metadata and file tags.
							if (audioItem.type.isLiveStream()) {
								pendingTrackItem = audioItem;
								showDialog(3);
							}
							else {
								pendingTrackItem = audioItem;
								showDialog(3);
							}
						}
					}
					break;

				case 11: // Download and play, if applicable.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download and play uses the bound cache service when available,
							// otherwise a start command carrying the uri and AUTOPLAY true;
							// downloadable non-live tracks only.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							Analytics.logEvent("Audio", "Play", "Audio179799");
						}
					}
					break;

				case 12: // Cache, if applicable.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Same as group 11 but without autoplay, so the track is only cached.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case 17: { // Stop, if this track is playing.
					if (audioService != null && playlist != null) {
						// Stop and pause act only when the chosen row is the current track of the
						// playlist the service is playing.
						boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(startIntent);
						}
					}
					break;
				}

				case 16: { // Pause, if this track is playing.
					if (audioService != null && playlist != null) {
						boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				case 13: // Cancel Download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Cancelling needs a bound cache service; without one this does
							// nothing.
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 15: { // Start from the beginning.
					// Groups 15 and 14 both restart the chosen track through playTrackAt.
					playTrackAt(index);
					Analytics.logEvent("Audio", "Play", "Audio179799");
					break;
				}

				case 14: { // Start.
					playTrackAt(index);
					Analytics.logEvent("Audio", "Play", "Audio179799");
					break;
				}

				case 18: { // Reset the track's progress.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the current track the service also seeks to 0; for other tracks only
						// the stored progress is reset, which needs the cache service. The list is
						// redrawn only if something changed.
						boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19: // Remove from Cache, if applicable.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							if (audioCacheService != null) {
								// Removal uses the bound cache service, or a DELETE start command
								// when it is not bound.
								audioCacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				default:
					consumed = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio179799_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the shared playback controls into the stub; with NO_ID the inflated root
			// keeps its own layout id instead of the stub's.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are cached and wired here; lookups elsewhere fill them lazily if they are still
		// null.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// recyclerView is required; many later methods dereference it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		// Restores track info and title state; restoringTrackInfo is true when the info dialog was
		// open or a fetch was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = showingTrackInfo || pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Writing the title at once avoids a blank line until the service reports.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistRefresh = false;
		// Only when the manager is not busy does a new load or build start; otherwise its result
		// is awaited through the receiver registered in onStart.
		if (!Audio179799_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179799_track_types, R.array.Audio179799_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist asynchronously with the receiver. refreshAdapter() is called after the loaded broadcast is received.
				if (showingTrackInfo || restoringTrackInfo)
					loadPlaylist(0L);
				else
					loadPlaylist(24 * 60 * 60 * 1000L);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the saved modes, and shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179799/playlist_555919_531164_179799";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio179799_track_files, R.array.Audio179799_track_titles, R.array.Audio179799_track_descriptions, R.array.Audio179799_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedPlaylistMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start the flags are computed here; after recreation they already came
			// from the bundle.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio179799_track_types, R.array.Audio179799_track_files);
			if (Audio179799_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Runs after the controls are inflated so the tint reaches all views; -1 takes the color
		// from the toolbar theme.
		applyTintColor(-1);
	}

	private int displayRotation = -1;

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		switch (id) {
			case 2: // Track Info, if applicable.
				// The inflated view is kept so onPrepareDialog can fill it each time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from(Audio179799.this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(Audio179799.this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						// OK and cancel both clear the flag, so saved state no longer asks for the
						// dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) creates it again and onPrepareDialog starts a fresh fetch;
						// without a running task the dialog is only cancelled.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an action-bar icon when enabled, otherwise removed from the menu.
		if (shareMenuShown) {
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

		// The refresh item is kept only for managed playlists; a progress request made before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels any info fetch so its callback does not show a dialog on a destroyed activity,
		// and stops blinking.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean consumed = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_on: {
				// Shuffle choices are handled here but also passed on to the base class, as
				// consumed stays false.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat choices need a playlist; without one the item goes to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					consumed = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					consumed = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					consumed = false;
				}
				break;
			}

			case R.id.refresh: {
				// Saves the scroll position before expanding, so refreshAdapter scrolls back to it
				// when the expanded playlist arrives.
				savePlayerState();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio179799");
				Analytics.logEvent("Audio", "Refresh", null);
				break;
			}

			case R.id.share: {
				String nowPlaying = "";

				// A prepared service supplies the text, with the stream uri appended for remote
				// items; otherwise the playlist's current item is used, and if both give nothing
				// the app name fills in.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}

				if (nowPlaying.length() == 0) {
					String itemName = AdsConfig.getAppName(Audio179799.this, appNameId);
					nowPlaying = getString(R.string.listening_to, itemName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			}

			default:
				consumed = false;
		}

		if (!consumed)
			consumed = super.onOptionsItemSelected(item);

		return consumed;
	}

	/**
	 * Builds title plus the non-empty album, artist and year in parentheses, then the uri for
	 * remote items. Example: title "Song", album "Live", no artist, no year gives "Song (Live)".
	 * Without a title only the uri is used, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				nowPlaying = item.title;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist)
							nowPlaying += ", " + artist;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if (item.isRemote()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying += item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets the mode on the activity's playlist and the service's playlist. The service's copy is
	 * shuffled only if its order differs from ours, so a shared instance is not shuffled twice.
	 * The mode is then stored, the icon updated and the message toasted if given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeChangeMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (modeChangeMessage != null && modeChangeMessage.length() > 0)
			showToast(modeChangeMessage);
	}

	/**
	 * Applies the repeat mode to the service and playlist, stores it under "REPEAT_MODE" and
	 * updates the icon; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeChangeMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (modeChangeMessage != null && modeChangeMessage.length() > 0)
			showToast(modeChangeMessage);
	}

	/**
	 * Creates the toast once with empty text and reuses it afterwards.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; the
		// cancel listener covers back and outside taps.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so the scroll position and player state survive even if the
		// process is killed.
		savePlayerState();

		configChanging = false;
	}

	// Fills the track info fields for a live stream from its Shoutcast metadata.
	private void setStreamTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// The instance returned by TrackMetadata.empty() is compared by identity and treated like
		// null. With a song title, the title becomes the station title, a blank line, then the
		// song title.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			// The status line reads online for any non-zero status, followed by listener counts
			// and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(nl)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(nl)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(nl)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(nl)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream info has no artist, album or year, so those sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a fetch callback off the UI thread, so the task fields are cleared at
	 * once and the dialog swap is posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the address was outside the last failed
					// one.
					if (isNewHtmlUrl(item.uri))
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section's heading, rule and text are shown or hidden together, depending on whether
		// its string is empty; the title falls back to a no-title message.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll lets the text lay out first; scrolling before
							// layout would have nothing to scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts a new fetch each time it is prepared. Live streams with an address
			// that has not failed go to MetadataFetchTask; a failed address gets the dialog with
			// empty metadata at once.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewHtmlUrl(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata)
							{
								showTrackInfo(trackItem, (metadata != null ? metadata : TrackMetadata.empty()));
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(trackItem.uri);
					}
					else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					// For files, tag values override the item's own album, artist and year only
					// when they are non-null.
					final TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackMetadata fileInfo)
						{
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = trackItem.title;
										trackInfoAlbum = (fileInfo != null && fileInfo.album != null ? fileInfo.album : trackItem.album);
										trackInfoArtist = (fileInfo != null && fileInfo.artist != null ? fileInfo.artist : trackItem.artist);
										trackInfoYear = (fileInfo != null && fileInfo.year != null ? fileInfo.year : trackItem.year);
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset tracks are opened by descriptor, prefixed with the playlist folder
					// when one is set; other tracks are read from their uri by StreamInfoTask.
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String fullPath = trackItem.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								fullPath = playlist.folder + "/" + fullPath;
							}
							assetTask.execute(getAssets().openFd(fullPath));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = trackItem.title;
										trackInfoAlbum = trackItem.album;
										trackInfoArtist = trackItem.artist;
										trackInfoYear = trackItem.year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(trackItem.uri);
					}
				}
			}
			else {
				// Without a pending item the progress dialog is removed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Audio179799.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the saved shuffle and repeat modes each time the menu
		// opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int choiceId = (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				shuffleItem = submenu.findItem(choiceId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int choiceId;
				switch (mode) {
					case OFF: choiceId = R.id.repeat_mode_off; break;
					case ONE_TRACK: choiceId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: choiceId = R.id.repeat_mode_all; break;
					default: choiceId = R.id.repeat_mode_off; break;
				}
				repeatItem = submenu.findItem(choiceId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// The request codes are the sound types themselves, as requestStorageAndSet passes the
		// type as the request code.
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Request codes 1, 2 and 3 are the menu sound types. They map to
					// RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
					if (requestCode == 1)
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					else if (requestCode == 2)
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					else
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset for the next time.
		pendingPermissionType = -1;
		// Pending values are cleared for every request code, granted or not.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, a managed playlist is re-expanded if the manager last expanded it, or
		// reloaded with a one-day max age if it was saved; the receiver then applies the result.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179799_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			// Load the playlist asynchronously with the receiver. refreshAdapter() is called after the loaded broadcast is received.
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keys mirror those read in onCreate; the scroll position is read live from the open
		// dialog so the restored dialog lands in the same place.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player type preference on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
		// type 0 ride on the bind intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and set back to null in onStop, so a second
		// onStart without onStop does not register twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerAppReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, filter);
		}

		// Before the bind completes the service is still null, so this only disables the seek bar;
		// onServiceConnected syncs again once bound.
		syncPlayerState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// A managed playlist is saved when the activity goes to the background, unless the manager
		// is already saving or expanding.
		if (playlistExpandable && !Audio179799_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding lets the service stop if nothing else holds it; broadcasts stop arriving once
		// the receivers are removed below.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Dropping cached views makes the next lookups find them again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * False for null and for the address whose fetch last failed, so that address is not fetched
	 * again.
	 */
	private boolean isNewHtmlUrl(final String htmlAddress)
	{
		return htmlAddress != null && !htmlAddress.equals(lastBadHtml);
	}

	/**
	 * Records the request before any prompt so the permission result or confirm dialog can finish
	 * it. Without the storage permission a rationale dialog or the system prompt follows, using
	 * the type as request code; with it the sound is set at once and the request cleared.
	 */
	private void requestStorageAndSet(int type, int position)
	{
		pendingPermissionType = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionType is read when the button is tapped,
										// not when the dialog was built.
										ActivityCompat.requestPermissions(Audio179799.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package; onActivityResult
	 * continues the request under code 50.
	 */
	private void requestWriteSettings(int type, int position)
	{
		// The actual setting will be handled in onActivityResult().
		pendingPermissionType = type;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the text is saved and restored
		// later.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Publishes a fresh playlist built by the expander with the saved modes as the manager's
	 * current one, then asks the manager to fill it from the resource arrays and save it
	 * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and progress shows meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179799_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio179799.this);
		expander.path = "Audio179799/playlist_555919_531164_179799";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedPlaylistMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio179799_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179799_track_files);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179799_track_titles);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179799_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179799_track_types);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179799_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
	 * savePlayerState. With needsPlaylistRefresh set, track 0 starts if the service is stopped or
	 * paused on another playlist.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179799));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean playlistSynced = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistSynced)) {
					playTrackAt(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the track that is currently selected there.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The service's playlist is left untouched when it is neither equal to the
				// activity's playlist field, which callers have already set to the new one, nor
				// the same playlist as the new one.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item; otherwise that item is searched in the new playlist, by item and then
					// by uri. An index that is not valid leaves the new playlist's index as it is.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(item.uri);
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new playlist takes over the service's playback state, so buttons and rows
				// keep showing it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, with the max age in milliseconds; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.action.LOAD", null, this, Audio179799_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179799_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev531164.app555919.Audio179799.PlaylistManager.action.SAVE", null, this, Audio179799_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179799_playlist.json");
		// The manager saves its current playlist, so ours is published before the command starts.
		Audio179799_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Needs mounted external storage and a valid track that is not a live stream; ringtones also
	 * need phone service. The actual work is passed to SetRingtoneService with the item, its
	 * folder and the type.
	 */
	private void setAsSound(final int listIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = null;

				if (playlist.isValidIndex(listIndex))
					trackItem = playlist.getItem(listIndex);
				if (trackItem != null) {
					if (!trackItem.type.isLiveStream()) {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							// Use an intent service to set the ringtone on a background thread.
							Intent startIntent = new Intent(this, SetRingtoneService.class);
							startIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", trackItem);
							startIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							startIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
							startService(startIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, (getString(R.string.unable_to_set_live_stream, soundTypeName(type))), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Shuffle is shown by color only: the inactive color for sequential, the full play
			// color for shuffle.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the full
			// play color, OFF the inactive one.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void syncPlayerState()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; its maximum is the
			// track duration, and -1 for position or duration shows "0:00".
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, which
					// playTrackAt and onStop arrange.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// Starts the one-second updater; each call while playing posts one more
					// updater run.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist; the label follows the
						// thumb in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlaybackButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// Item id is the track position and group id the action, as onContextItemSelected expects.
		// Track info needs a real item; sound entries follow the flags, and ringtone also needs
		// phone service.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			Analytics.logEvent("Audio", "Play", "Audio179799");
		}
	}

	// Listener that caches lastBadHtml
	static final class Audio179799$16 implements TrackInfoListener {
		final Audio179799 owner;
		final AudioItem item;

		Audio179799$16(final Audio179799 _owner, final AudioItem _item) {
			owner = _owner;
			item = _item;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata) {
			owner.showTrackInfo(item, metadata);
		}

		/**
		 * Only statuses -1 and -3 record the address as failed; every other status is ignored.
		 */
		public final void onLoadError(String html, int status) {
			switch (status) {
			default:
				break;

			case -1:
			case -3:
				owner.lastBadHtml = html;
			}
		}
	}

	static final class Audio179799$17 implements TrackInfoListener {
		final Audio179799 owner;
		final AudioItem item;

		Audio179799$17(final Audio179799 _owner, final AudioItem _item) {
			owner = _owner;
			item = _item;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata) {
			// Calls dialog methods directly, so it must run on the UI thread; missing metadata
			// blanks artist, album and year.
			owner.removeDialog(3);

			owner.trackInfoTitle = item.title;
			if(metadata != null){
				owner.trackInfoArtist = metadata.artist;
				owner.trackInfoAlbum = metadata.album;
				owner.trackInfoYear = metadata.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.showingTrackInfo = true;
			owner.showDialog(2);

			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	static final class Audio179799$18 implements Runnable {
		final Audio179799 owner;
		final AudioItem item;

		Audio179799$18(final Audio179799 _owner, final AudioItem _item) {
			owner = _owner;
			item = _item;
		}

		@Override
		public final void run() {
			// Shows the item's own title and description with the other fields blank, for when the
			// asset descriptor could not be opened.
			owner.removeDialog(3);

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.showingTrackInfo = true;
			owner.showDialog(2);

			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	static final class Audio179799$19 implements Runnable {
		final Audio179799 owner;

		Audio179799$19(final Audio179799 _owner) {
			owner = _owner;
		}

		@Override
		public final void run() {
			// Removes the progress dialog and reports that track info could not be fetched.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
