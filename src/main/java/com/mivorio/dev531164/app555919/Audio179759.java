/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView and forwards play, pause,
 * stop, next and previous to a bound AudioService by starting that service with action intents.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio179759_PlaylistManager, which answers through broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for both the list and the service. Service
 * state, position and now-playing text come back through AudioServiceReceiver and a once-a-second
 * progress poll, and these drive the seek bar, time labels and play/pause buttons. Shuffle and
 * repeat modes are kept in shared preferences and copied onto the activity's playlist and the
 * service's playlist. onStart binds the service and registers the receivers, and onStop saves the
 * playlist and undoes both, so the activity holds them only between those two calls.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

/**
 * Handles clicks on the control buttons through onClick, and row taps and row context menus
 * through the two PlaylistAdapter listener interfaces. The adapter is created in refreshList with
 * this activity passed as each of its listeners.
 */
public class Audio179759 extends MivorioActivity implements
		android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance because it is static; shouldShowAds asks it whether ads are enabled
	 * for this activity under the key "none".
	 */
	private static MivorioActivity.AdHelper adManager = new MivorioActivity.AdHelper();

	/**
	 * Set only by applyThemeColors(int, int), and only when that method receives a controls color
	 * other than -1.
	 */
	private int controlsBackgroundColor;

	private static boolean firstLaunch = true;

	/**
	 * Builds the service connections, the blink timer and the progress poll here, so they already
	 * exist when onStart binds the service. A value of -1 in pendingRequestCode and
	 * pendingTrackIndex means no permission request is waiting, and the permission paths reset
	 * both to -1 when they finish or are refused.
	 */
	public Audio179759() {
		appNameId = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Both colors start equal; applyThemeColors(-1) at the end of onCreate replaces them with
		// colors read from the toolbar theme.
		activeColor = 0xdfffffff;
		inactiveColor = 0xdfffffff;
		serviceBound = false;
		bindRequested = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		shareMenuEnabled = true;
		blinkVisible = false;
		handler = new Handler();
		lastRotation = -1;

		// On connect, takes the AudioService from the binder, marks it bound, refreshes the
		// controls and then reconciles the activity's playlist with the one the service already
		// holds.
		audioConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName comp, IBinder binder) {
				// The binder must be a ServiceBinder; any other binder type makes this cast throw
				// ClassCastException.
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				audioService = (AudioService)serviceBinder.serviceRef.get();
				serviceBound = true;
				setupPlaybackControls();
				// A service that is already paused when the activity reconnects gets the blinking
				// time display back, matching what AudioServiceReceiver does on a Paused
				// broadcast.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds an equivalent playlist, the activity
						// adopts the service's own instance, so the current index and player state
						// shown in the list are the ones that are really playing. The adapter is
						// pointed at the same instance.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
									.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					} else {
						// A service with no playlist, or an empty one, receives the activity's
						// playlist. Auto-play is turned off and the retry count reset, so playback
						// does not start by itself.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}
					// A playback start that was waiting for the service runs here with track 0.
					// Clearing the flag afterwards makes it run only once.
					if (playlistLoadPending) {
						playTrack(0);
						playlistLoadPending = false;
					}
				}
				// The indicators are refreshed after connecting because the mode loaders can fall
				// back to the service's modes when preferences give no value.
				updateShuffleIndicator(loadPlaylistMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName comp) {
				serviceBound = false;
			}
		};

		cacheUpdateTask = null;
		// On connect, keeps the cache service and asks it to play a fixed cache file name. On
		// disconnect, marks the cache service unbound and drops the playlist loader.
		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName comp, IBinder binder) {
				ServiceBinder b = (ServiceBinder)binder;
				cacheService = (AudioCacheService)b.serviceRef.get();
				cacheServiceBound = true;
				cacheService.requestPlay("Audio179759_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName comp) {
				cacheServiceBound = false;
				playlistLoader = null;
			}
		};
		// The blink timer flips the current-time label on each tick. It is started while playback
		// is paused and stopped on every other state change.
		blinker = new BlinkTimer(new Runnable() {

			private void runTask() {
				if (currentTimeView != null) {
					// INVISIBLE keeps the layout space, so the text blinks without the row shifting. Each
					// tick flips the visibility, giving one on/off cycle every two ticks.
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}

			@Override
			public final void run() {
				runTask();
			}
		});
		// Polls the service position and reposts itself every 1000 ms while the service reports
		// playing. The chain ends on its own once playback stops, or when onStop clears seekBar.
		progressRunnable = new Runnable() {

			private void runTask() {
				if (audioService != null && seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 from the service is treated as no position, and the label
					// shows "0:00" instead of a formatted time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposting through the seek bar ties the next tick to that view's message
						// queue; setupPlaybackControls starts the first tick.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}

			@Override
			public final void run() {
				runTask();
			}
		};
	}

	/**
	 * Encodes the action in the menu group id and the playlist position in the item id: group 1
	 * sets a ringtone, 2 a notification sound, 3 an alarm sound, 4 shares and 6 shows track info.
	 * onContextItemSelected decodes the same pair, so the two methods must keep their numbers in
	 * step.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu at all, so every item id that is added is a
		// valid index at the time the menu is built.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// A null item still gets the sound and share entries under a generic header, but it
			// gets no track-info entry.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a phone radio; hasTelephony counts a
			// missing TelephonyManager as having one.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the activity class names from the activity_000_classes string array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		android.content.res.Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	/**
	 * Negative positions, such as -1 for a row with no adapter position, are ignored, so only real
	 * rows start playback and log the analytics event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Audio", "Play", "Audio179759");
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		return adManager.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 50 is the WRITE_SETTINGS permission screen
		if (requestCode == 50) {
			// The grant is checked again through canWriteSettings instead of reading resultCode.
			// When it is granted, the sound request that was waiting continues with the
			// storage-permission step; otherwise the waiting request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermissionThenSet(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id. The play, pause and stop buttons start the service with the matching
	 * action string from the service itself, and the service acts on that action.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewID = view.getId();

			if (viewID == R.id.play) {
				if (audioService != null) {
					// The service is given the activity's playlist before the play intent is sent,
					// so the index in the intent refers to that list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					String serviceAction = audioService.getPlayAction();
					Class serviceClass = audioService.getClass();
					Intent intent = new Intent(serviceAction, null, this, serviceClass);
					// With no playlist the play intent carries index 0.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
							index);
					intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE",
							0);
					startService(intent);
					Analytics.logEvent("Audio", "Play", "Audio179759");
				}
			} else if (viewID == R.id.pause) {
				if (audioService != null) {
					String serviceAction = audioService.getPauseAction();
					Class serviceClass = audioService.getClass();
					Intent intent = new Intent(serviceAction, null, this, serviceClass);
					startService(intent);
				}
			} else if (viewID == R.id.stop) {
				if (audioService != null) {
					String serviceAction = audioService.getStopAction();
					Class serviceClass = audioService.getClass();
					Intent intent = new Intent(serviceAction, null, this, serviceClass);
					startService(intent);
				}
			} else if (viewID == R.id.prev) {
				// When the service plays this playlist it moves the track itself. Otherwise only
				// the activity's list cursor moves and the rows are redrawn; playback does not
				// start.
				if (isPlayingThisPlaylist()) {
					String serviceAction = audioService.getPreviousAction();
					Class serviceClass = audioService.getClass();
					Intent intent = new Intent(serviceAction, null, this, serviceClass);
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewID == R.id.next) {
				if (isPlayingThisPlaylist()) {
					String serviceAction = audioService.getNextAction();
					Class serviceClass = audioService.getClass();
					Intent intent = new Intent(serviceAction, null, this, serviceClass);
					startService(intent);
				} else {
					if (playlist != null) {
						// The MANUAL reason is passed so that Playlist can tell a user skip from
						// an automatic advance.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewID == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL turns shuffle off, so the toggle always ends in
				// one of the two modes with a toast telling the user which.
				Playlist.ShuffleMode playlistMode = loadPlaylistMode();
				Playlist.ShuffleMode nextPlaylistMode;

				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					nextPlaylistMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(nextPlaylistMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					nextPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(nextPlaylistMode,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewID == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.RepeatMode nextRepeatMode;

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step saves
				// the mode through setRepeatMode and shows a toast; an unknown mode changes
				// nothing.
				switch (repeatMode) {
					case OFF:
						nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(nextRepeatMode,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(nextRepeatMode,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						nextRepeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(nextRepeatMode,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist position put there by onCreateItemContextMenu. An id of -1
		// goes straight to the superclass; any other id is handled by group, and groups not listed
		// fall through to the superclass as well.
		int position = menuItem.getItemId();
		boolean handled;

		if (position == -1) {
			handled = super.onContextItemSelected(menuItem);
		} else {
			// A known group reports the item as handled even when its flag or a null playlist
			// makes it do nothing.
			handled = true;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			case 4:
				String shareText;
				Intent shareIntent;

				if (shareAllowed) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// buildNowPlayingText wraps the text in listening_to; an empty result
							// is replaced by listening_to with the app name.
							shareText = buildNowPlayingText(item);
							if (shareText.length() == 0) {
								String appName = AdsConfig
										.getAppName(this,
												appNameId);
								shareText = getString(
										R.string.listening_to, appName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						shareIntent = null;
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 2:
				// Setting a system sound first needs WRITE_SETTINGS on Android M and later, and
				// then storage permission. The group number 2 is reused as the request code, and
				// that code later selects the sound type in checkStoragePermissionThenSet and
				// onRequestPermissionsResult.
				if (notificationAllowed) {
					if (this.canWriteSettings()) {
						checkStoragePermissionThenSet(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (this.canWriteSettings()) {
						checkStoragePermissionThenSet(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 1:
				if (ringtoneAllowed) {
					if (this.canWriteSettings()) {
						checkStoragePermissionThenSet(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 6:
				// Stores the item for onPrepareDialog(3), which starts the metadata fetch when
				// showDialog opens the progress dialog.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;

			case 11:
				AudioItem item;

				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						// Only downloadable items that are not live streams are fetched. With the
						// cache service bound it is called directly; otherwise an intent carrying
						// the same uri and AUTOPLAY true starts AudioCacheService.
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								// The third argument matches the AUTOPLAY extra sent on the intent
								// path, true here and false in group 12.
								cacheService.download(item.uri, false, true);
							} else {
								Context context = getApplicationContext();
								Intent intent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, context,
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev531164.app555919.extra.FROM_URI",
										item.uri);
								intent.putExtra(
										"com.mivorio.dev531164.app555919.extra.AUTOPLAY",
										true);
								startService(intent);
							}
							Analytics.logEvent(
									"Audio",
									"Play",
									"Audio179759");
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							} else {
								Context context = getApplicationContext();
								Intent intent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, context, AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev531164.app555919.extra.FROM_URI",
										item.uri);
								intent.putExtra(
										"com.mivorio.dev531164.app555919.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the cache service to be bound; there is no intent path for this
				// group.
				if (playlist != null && cacheService != null) {
					item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the row, exactly like a tap on it.
			case 14:
			case 15:
				playTrack(position);
				Analytics.logEvent("Audio", "Play", "Audio179759");
				break;

			case 16:
				// Pause and stop act only on the row that is current in this playlist while the
				// service plays this same playlist, so they cannot pause a track from another
				// list.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					String action = audioService.getPauseAction();
					Class serviceClass = audioService.getClass();
					Intent intent = new Intent(action, null, this, serviceClass);
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					String action = audioService.getStopAction();
					Class serviceClass = audioService.getClass();
					Intent intent = new Intent(action, null, this, serviceClass);
					startService(intent);
				}
				break;

			case 18:
				boolean shouldrefresh = false;
				if (audioService != null && playlist != null) {
					// If it is the current track, rewind it
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String item_to_reset = playlist.getUri(position);
							cacheService.setItemProgress(item_to_reset, 0);
						}
						shouldrefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						shouldrefresh = true;
					}
					if (shouldrefresh) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Deletes the cached file for the item, directly through the bound cache
						// service or through a DELETE intent to AudioCacheService when it is not
						// bound.
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
						} else {
							Context context = getApplicationContext();
							Intent intent = new Intent(
									"com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
									null, context, AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev531164.app555919.extra.FROM_URI",
									selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}

		return handled;
	}

	/**
	 * Inflates the controls into the stub, wires the buttons, sets up the list, restores the saved
	 * state and then chooses where the playlist comes from. The order matters: the restored
	 * track-info flags decide the max age used for loading below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean restoringTrackInfo = false;

		setActivityTitle(R.string.Audio179759_activity_title);
		ViewStub vstub = (ViewStub) findViewById(R.id.music_controls);
		// Inflate the included layout
		if (vstub != null) {
			int lresId = R.layout.music_controls;
			// The stub is filled with the music controls layout. An inflated id of View.NO_ID
			// leaves the inflated root with its own id.
			vstub.setLayoutResource(lresId);

			int inflatedId = View.NO_ID;
			vstub.setInflatedId(inflatedId);

			View controlView = vstub.inflate();
			if (controlView == null) {
				// If inflation gives no view, the stub takes up no space.
				vstub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			// The fields may already be set, so views are looked up only when missing; each lookup
			// may return null if the layout lacks the id.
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

		ImageButton prev_button = (ImageButton) findViewById(R.id.prev);
		if (prev_button != null) {
			prev_button.setOnClickListener(this);
		}

		ImageButton next_button = (ImageButton) findViewById(R.id.next);
		if (next_button != null) {
			next_button.setOnClickListener(this);
		}

		ImageButton shuffle_imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_imagebutton != null) {
			shuffle_imagebutton.setOnClickListener(this);
		}

		ImageButton repeat_imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat_imagebutton != null) {
			repeat_imagebutton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the next line would throw if it were missing.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The keys read here are the ones written in onSaveInstanceState, so the two methods must
		// use the same names.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track-info fetch was running or the info dialog was showing; either case
			// makes the load below pass a max age of 0.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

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
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		playlistLoadPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved JSON file and
		// the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A fixed
		// playlist is built here synchronously instead.
		if (!Audio179759_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio179759_track_types,
					R.array.Audio179759_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// Accept a saved playlist up to one day old, unless track info is being shown
				long max_age;
				if (!showingTrackInfo && !restoringTrackInfo)
					max_age = 86400000; // once per day
				else
					max_age = 0;

				// The load is asynchronous, so playlist stays null until PlaylistManagerReceiver
				// handles the broadcast.
				loadPlaylist(max_age);
			} else {
				// Assign the playlist filename
				String file_path = "Audio179759/playlist_555919_531164_179759";

				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = file_path;
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio179759_track_files, R.array.Audio179759_track_titles,
						R.array.Audio179759_track_descriptions, R.array.Audio179759_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = loadPlaylistMode();
				playlistExpander.repeatMode = loadRepeatMode();
				playlistExpander.activityClassName = this.getClass().getName();

				// Do the expansion
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the flags are worked out again only on a fresh start,
			// because a restored state already carries them. The spinner is shown if an expansion
			// is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179759_track_types,
						R.array.Audio179759_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio179759_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info around trackInfoView, which is inflated once here and refilled in
	 * onPrepareDialog. Dialog 3 is an indeterminate progress dialog that waits for the fetch.
	 * Closing dialog 2 by OK or by cancel clears showingTrackInfo, so it is not saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
			builder = builder.setView(trackInfoView);
			DialogInterface.OnClickListener new_dialog_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			builder = builder.setPositiveButton(android.R.string.ok, new_dialog_listener);
			DialogInterface.OnCancelListener new_cancel_listener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			builder = builder.setOnCancelListener(new_cancel_listener);
			dialog = builder.create();
			break;

		case 3:
			dialog = new ProgressDialog(this);
			ProgressDialog pdialog = (ProgressDialog) dialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running fetch and removes the dialog, so the next
					// showDialog(3) builds a fresh one. With no fetch running, the cancel does
					// nothing more here.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu. The share item is shown as an action, or removed when sharing is
	 * off. The refresh item is kept only when refreshNeeded, and its reference is stored so
	 * showRefreshProgress can put a spinner on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean value = true;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is applied now that the refresh item can
			// be found.
			if (refreshSpinnerPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		value = super.createOptionsMenu(inflater, menu);

		return value;
	}

	/**
	 * Cancels a running track-info fetch and stops the blinker after the superclass has run.
	 * Dropping the service reference keeps callbacks that arrive later from reaching the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null)
			blinker.stop();

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {

		// Prefers the service's now-playing text when the player is prepared, skipping it when
		// empty or equal to no_track, and appends the uri of a remote item. Otherwise it uses the
		// playlist's current item; an empty result falls back to listening_to with the app name.
		case R.id.share: {
			final int CAPACITY = 100;
			String share;
			StringBuilder sb;
			String nowPlayingText;

			sb = new StringBuilder(CAPACITY);

			if (audioService != null && audioService.isPrepared()) {
				nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, nowPlayingText);
					sb.append(share);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(currentItem.uri);
				}
			} else {
				if (playlist != null) {
					int playlistIndex = playlist.getCurrentIndex();
					if (playlistIndex != -1) {
						share = buildNowPlayingText(playlist.getCurrentItem());
						sb.append(share);
					}
				}
			}

			share = sb.toString();
			if (share.length() == 0) {
				share = getString(R.string.listening_to,
						AdsConfig.getAppName(this, appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, share);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case (R.id.stop):
			if (audioService != null) {
				String serviceAction = audioService.getStopAction();
				Class serviceClass = audioService.getClass();
				Intent intent = new Intent(serviceAction, null, this, serviceClass);
				startService(intent);
			}
			handled = true;
			break;

		case (R.id.refresh):
			// The scroll position and player state are saved before expanding, because the
			// broadcast that follows replaces the playlist and calls refreshList, which reads them
			// back.
			savePlaylistState();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh",
					"Audio179759");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;

		// The shuffle items report false so the superclass also gets the item through the return
		// statement below.
		case (R.id.shuffle_mode_on):
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case (R.id.shuffle_mode_off):
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// The repeat items count as handled only when a playlist exists; otherwise the superclass
		// gets them.
		case (R.id.repeat_mode_off):
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case (R.id.repeat_mode_single):
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case (R.id.repeat_mode_all):
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case (R.id.goto_current_track):
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		// The superclass sees the item only when no branch above handled it.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so that refreshList can restore the scroll position the next time
		// it runs.
		savePlaylistState();
		// Cleared here and set again in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each field from the trackInfo strings. Each field has a heading, a
	 * divider and a text view, and all three are hidden when the string is null or empty. For
	 * dialog 3, starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		int trackViewId;

		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				View view = trackInfoView;
				if (view != null) {
					trackViewId = R.id.title_text;
					TextView trackView = (TextView) view
							.findViewById(trackViewId);
					if (trackView != null) {
						// An empty title shows the track_has_no_title string instead of a blank
						// line.
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							trackView.setText(trackInfoTitle);
						} else {
							trackView.setText(getString(R.string.track_has_no_title));
						}
					}

					trackViewId = R.id.artist_heading;
					view = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.artist_line;
					View trackLine = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.artist_text;
					trackView = (TextView) trackInfoView.findViewById(trackViewId);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.VISIBLE);
						}
						if (trackView != null) {
							trackView.setText(trackInfoArtist);
							trackView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.GONE);
						}
						if (trackView != null) {
							trackView.setVisibility(View.GONE);
						}
					}

					trackViewId = R.id.album_heading;
					view = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.album_line;
					trackLine = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.album_text;
					trackView = (TextView) trackInfoView.findViewById(trackViewId);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.VISIBLE);
						}
						if (trackView != null) {
							trackView.setText(trackInfoAlbum);
							trackView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.GONE);
						}
						if (trackView != null) {
							trackView.setVisibility(View.GONE);
						}
					}

					trackViewId = R.id.year_heading;
					view = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.year_line;
					trackLine = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.year_text;
					trackView = (TextView)trackInfoView.findViewById(trackViewId);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.VISIBLE);
						}
						if (trackView != null) {
							trackView.setText(trackInfoYear);
							trackView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.GONE);
						}
						if (trackView != null) {
							trackView.setVisibility(View.GONE);
						}
					}

					trackViewId = R.id.shoutcast_heading;
					view = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.shoutcast_line;
					trackLine = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.shoutcast_text;
					trackView = (TextView) trackInfoView
							.findViewById(trackViewId);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.VISIBLE);
						}
						if (trackView != null) {
							trackView.setText(trackInfoShoutcast);
							trackView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.GONE);
						}
						if (trackView != null) {
							trackView.setVisibility(View.GONE);
						}
					}

					trackViewId = R.id.description_heading;
					view = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.description_line;
					trackLine = trackInfoView.findViewById(trackViewId);
					trackViewId = R.id.description_text;
					trackView = (TextView) trackInfoView
							.findViewById(trackViewId);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (trackLine != null) {
							trackLine.setVisibility(View.VISIBLE);
						}
						if (trackView != null) {
							trackView.setText(trackInfoDescription);
							trackView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the new text; trackInfoScrollY is 0 for fresh info and the saved
								// offset after a restart.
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
						if (trackLine != null) {
							trackLine.setVisibility(View.GONE);
						}
						if (trackView != null) {
							trackView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams use MetadataFetchTask unless the uri is the last one recorded as
			// failing, in which case empty metadata is shown at once. Asset items are read through
			// AssetInfoTask, and any other item through StreamInfoTask.
			final AudioItem pendingCopy = pendingTrackInfoItem;
			if (pendingCopy != null) {
				if (pendingCopy.type.isLiveStream()) {
					// isNewBadHtml returns true for a non-null uri other than lastBadHtml, so a
					// stream that has already failed skips the network request.
					if (isNewBadHtml(pendingCopy.uri)) {
						pendingTrackInfoItem = pendingCopy;
						MetadataFetchTask task = new MetadataFetchTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								// Remember a stream whose 7.html could not be read
								if (metadata == null || metadata == TrackMetadata.empty()) {
									lastBadHtml = pendingCopy.uri;
								}
								showTrackInfo(pendingCopy, metadata);
							}
						});
						// The task is stored so the dialog's cancel listener and onDestroy can
						// stop it.
						trackInfoLoader = task;
						task.execute(new String[] { pendingCopy.uri });
					} else {
						showTrackInfo(pendingCopy, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = pendingCopy;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							// Null metadata is replaced by the empty metadata. The tag title is
							// used when it is non-empty, otherwise the item's own title; the
							// shoutcast section is cleared and the description comes from the
							// item.
							TrackMetadata tags = metadata != null ? metadata : TrackMetadata.empty();
							String title = tags.getSongTitle(), album = tags.album, artist = tags.artist, year = tags.year;
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = title != null && title.length() > 0 ? title : pendingCopy.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = pendingCopy.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (pendingCopy.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoLoader = task;
						try {
							String file = pendingCopy.uri;
							// The asset path is prefixed with the playlist folder when that folder
							// is non-empty; for example, folder "music" and uri "a.mp3" open
							// "music/a.mp3".
							String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null &&
									!"".equals(folderPath)) {
								file = folderPath + "/" + file;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(file);
							task.execute(new AssetFileDescriptor[] {
										descriptor
											});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										showTrackInfo(pendingCopy, null);
									}
								};
								handler.post(runnable);
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoLoader = task;
						task.execute(new String[] { pendingCopy.uri });
					}
				}
			} else {
				// With nothing to fetch, dialog 3 is removed on a later turn of the main loop
				// instead of inside this prepare call, and the error is logged.
				if (handler != null) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					};
					handler.post(runnable);
				}
				Analytics.logEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the submenu entry that matches each mode stored in preferences; an unknown repeat
	 * mode checks the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;

		// Shuffle sub-menu
		MenuItem shuffle_mode_item = menu.findItem(R.id.shuffle_mode);
		if (shuffle_mode_item != null) {
			subMenu = shuffle_mode_item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				int selectedItemID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(selectedItemID);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// repeat sub-menu
		MenuItem repeat_mode_item = menu.findItem(R.id.repeat_mode);
		if (repeat_mode_item != null) {
			subMenu = repeat_mode_item.getSubMenu();
			if (subMenu != null) {
				int selectedRepeatItemID;
				switch (loadRepeatMode()) {
				case OFF:
					selectedRepeatItemID = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedRepeatItemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedRepeatItemID = R.id.repeat_mode_all;
					break;
				default:
					selectedRepeatItemID = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = subMenu.findItem(selectedRepeatItemID);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 stand for ringtone, notification and alarm, the same codes that
		// checkStoragePermissionThenSet passed. A grant continues with the stored track index.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// The waiting request is cleared in every case, refused or unknown codes included, so a
		// later result cannot reuse an old index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		return;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload on restart: an EXPANDED manager status triggers a new
		// expansion, and a SAVED status reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio179759_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000); // once per day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch in progress is saved as the item itself, and onCreate uses it to tell that track
		// info is being restored.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is written.
		if (showingTrackInfo) {
			View info = trackInfoView;
			if (info != null) {
				info = trackInfoView.findViewById(R.id.scrollview);
				if (info != null) {
					trackInfoScrollY = info.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on every start, so a changed preference takes effect when
		// the screen returns.
		playerType = PodcastPreferences
				.getPlayerType(this);

		// Bind to the audio service, which will make it start if it needs to.
		if (!serviceBound && !bindRequested) {
			// bindRequested stops a second bind while the first is waiting for onServiceConnected;
			// onStop clears it together with serviceBound.
			bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev531164.app555919.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra(
					"com.mivorio.dev531164.app555919.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, audioConnection,
					BIND_AUTO_CREATE);
		}

		// Set up the receiver for notifications that the service has changed
		// state.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		// Set up the receiver for notifications that the ringtone has changed.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		// Set up the receiver for notifications from the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev531164.app555919."
							+ "Audio179759.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531164."
					+ "app555919.Audio179759.PlaylistManager."
					+ "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531164."
					+ "app555919.Audio179759.PlaylistManager."
					+ "broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531164."
					+ "app555919.Audio179759.PlaylistManager."
					+ "broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.mivorio.dev531164.app555919."
							+ "Audio179759.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// Before the service connects this only disables the seek bar; onServiceConnected calls it
		// again once the service is there.
		setupPlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Audio179759_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes the next setupPlaybackControls take the title from the
		// service again. Clearing seekBar ends the progress poll and makes the position broadcast
		// ignore updates.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds "Title (album, artist, year)", keeping only non-empty parts, and appends the uri for
	 * remote items. The result is wrapped in listening_to. For example, "Song", album "A" and year
	 * "C" give "Song (A, C)". A missing title falls back to the uri, and a null item
	 * gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText;
		if (audioItem != null) {
			nowPlayingText = audioItem.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " ";
					nowPlayingText += "(";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlayingText += artist;
							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						} else {
							if (hasYear) {
								nowPlayingText += year;
							}
						}
					}
					nowPlayingText += ")";
				}

				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				nowPlayingText = audioItem.uri;
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = new String();
				}
			}
		} else {
			nowPlayingText = new String();
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Builds the playlist shell with the current modes and stores it as the manager's current
	 * playlist. It then sends EXPAND with the ids of the resource arrays and the JSON file name,
	 * asking for a save afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast later hides
	 * the spinner shown here.
	 */
	private void expandPlaylist() {
		String playlistFilename = "Audio179759/playlist_555919_531164_179759";

		// Build an intent to send to the service
		Context serviceContext = getApplicationContext();
		Class<Audio179759_PlaylistManager> pclass = Audio179759_PlaylistManager.class;
		Intent intent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.EXPAND",
				null, serviceContext, pclass);

		// Put the PlaylistExpander and other information into the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = playlistFilename;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass()
				.getName();
		Audio179759_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179759_track_files);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179759_track_titles);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179759_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179759_track_types);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179759_playlist.json");
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// Initiate the expansion.
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences, with "OFF" as the default.
	 * Enum.valueOf either returns a constant or throws IllegalArgumentException for a stored name
	 * that matches no mode. setRepeatMode is the only writer here, and it stores name().
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode sharedPreferencesRepeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
					"OFF");
			sharedPreferencesRepeatMode = Playlist.RepeatMode
					.valueOf(modeString);
		}

		Playlist.RepeatMode loadedRepeatMode = sharedPreferencesRepeatMode;
		// The fallback order is the activity's playlist, then the service, then OFF.
		if (loadedRepeatMode == null) {
			if (playlist != null) {
				loadedRepeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					loadedRepeatMode = audioService.getRepeatMode();
				} else {
					loadedRepeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return loadedRepeatMode;
	}

	/**
	 * Same as loadRepeatMode for the PLAYLIST_MODE key, with "SEQUENTIAL" as the default and
	 * setShuffleMode as the writer.
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode sharedPreferencesPlaylistMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					"SEQUENTIAL");
			sharedPreferencesPlaylistMode = Playlist.ShuffleMode
					.valueOf(modeString);
		}

		Playlist.ShuffleMode loadedPlaylistMode = sharedPreferencesPlaylistMode;
		if (loadedPlaylistMode == null) {
			if (playlist != null) {
				loadedPlaylistMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					loadedPlaylistMode = audioService.getShuffleMode();
				} else {
					loadedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return loadedPlaylistMode;
	}

	/**
	 * Asks the manager to read the saved JSON playlist. MAX_AGE_MILLISECS is passed through as
	 * given, for example 86400000 for one day, and the answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		// Build an intent to send to the service
		Intent intent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.LOAD",
				null, this, Audio179759_PlaylistManager.class);

		// Put the load instructions into the intent
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179759_playlist.json");
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		// Initiate the load.
		startService(intent);
	}

	/**
	 * Clears the loader state right away, then posts the dialog change to the main handler, so
	 * this may be called from a task callback. With non-empty metadata the title gets the current
	 * song after a blank line and a shoutcast section is built; artist, album and year are cleared
	 * in every case.
	 */
	private void showTrackInfo(final AudioItem audioItem,
			final TrackMetadata metadata) {

		trackInfoLoader = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String line_separator = System
								.getProperty("line.separator");
						// For example, item title "Radio" and song "Song" give "Radio", two line
						// separators, then "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title
									+ line_separator
									+ line_separator
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// The shoutcast section lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line; a non-zero status counts as online.
						String status = metadata.status != 0 ?
								getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						String current_listeners = getString(
								R.string.metadata_current_listeners,
								new Object[] { metadata.currentListeners,
										metadata.uniqueListeners });
						String peak_listeners = getString(
								R.string.metadata_peak_listeners,
								new Object[] { metadata.peakListeners });
						String max_listeners = getString(
								R.string.metadata_max_listeners,
								new Object[] { metadata.maxListeners });
						String bitrate = getString(
								R.string.metadata_bitrate,
								new Object[] { metadata.bitrate });

						StringBuilder shoutcast = new StringBuilder();
						shoutcast
								.append(status)
								.append(line_separator)
								.append(current_listeners)
								.append(line_separator)
								.append(peak_listeners)
								.append(line_separator)
								.append(max_listeners)
								.append(line_separator)
								.append(bitrate);
						trackInfoShoutcast = shoutcast.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					if (isNewBadHtml(audioItem.uri)) {
						Analytics.logEvent("Audio", "Show Track Info",
								"Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info",
								"Invalid 7.html");
					}
				}
			};

			handler.post(runnable);
		}
	}

	/**
	 * SHUFFLE only recolors the button to the active color; SEQUENTIAL and any other mode reset
	 * the shuffle icon and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				btnShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				btnShuffle.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				btnShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				btnShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				btnShuffle.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's playlist, then updates
	 * the indicator, saves the mode and shows the toast. In shuffle mode the activity's list is
	 * shuffled every time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set the playlist's shuffle flag and shuffle the list if needed
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the audio service's shuffle flag and shuffle the list if needed
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when there is no activity playlist or when
				// hasSameOrder reports that it differs from the list just shuffled.
				if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		// Update the shuffle mode indicator
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode in the shared preferences
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so loadPlaylistMode sees the new mode on the next
				// read.
				editor.commit();
			}
		}

		// Output a message if one was given
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		Resources resources;
		Drawable repeatIcon;

		if (btnRepeat != null) {
			switch (repeatMode) {
			case OFF:
				/* fallthrough */
			default:
				btnRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				btnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				resources = getResources();
				repeatIcon = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
				btnRepeat.setImageDrawable(repeatIcon);
				btnRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				resources = getResources();
				repeatIcon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
				btnRepeat.setImageDrawable(repeatIcon);
				btnRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				btnRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, updates the indicator, saves
	 * REPEAT_MODE with commit and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set the audio service's repeat flag
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set the playlist's repeat flag
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the repeat mode indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode in the shared preferences
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Output a message if one was given
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is kept and its text replaced, so quick repeated taps update a single toast
	 * instead of queuing several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only while playing this activity's playlist; in all other cases the
	 * play button shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean shouldShowPause = isPlaying && isPlayingThisPlaylist();

		// Configure the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldShowPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Configure the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A uri counts as cached only when the bound cache service maps it to a path that exists on
	 * disk; an unbound service, or a null or empty uri, gives false.
	 */
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	private void savePlaylistState() {
		if (layoutManager == null)
			return;

		// -1 means no row is fully visible, so the top is stored as row 0.
		int top = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (top == -1)
			top = 0;

		// These are this activity's own preferences, separate from the shared AudioActivity file
		// that holds the modes. refreshList reads "listIndex" back.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Returns false for a null uri and for the uri last recorded in lastBadHtml, and true for any
	 * other.
	 */
	private boolean isNewBadHtml(String uri) {
		if (uri != null && !uri.equals(lastBadHtml)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records the request and track, then either asks for storage permission, after a rationale
	 * dialog when the system wants one, or sets the sound at once when permission is already
	 * granted. A refused or cancelled dialog resets both values to -1.
	 */
	private void checkStoragePermissionThenSet(int requestCode, final int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the button is
								// clicked, and onRequestPermissionsResult receives that same code.
								ActivityCompat.requestPermissions(
										Audio179759.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; other codes set
			// nothing but still clear the waiting state.
			switch (requestCode) {
				case 1:
					setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Records the request and track, then asks the user to open the system write-settings screen
	 * for this package. That screen is started for result code 50, which onActivityResult handles.
	 * A refused or cancelled dialog clears the waiting request.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * With -1 the active color becomes the text color of the toolbar theme; when that theme cannot
	 * be resolved, the previous active color is kept. The inactive color starts equal to the
	 * active one and is then derived from it through the theme. Play, pause, prev, next, the title
	 * and the times take the active color; shuffle and repeat start with the inactive one.
	 */
	private void applyThemeColors(int control_color) {
		if (control_color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = control_color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		// Set the play and pause button colors
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the track info color
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}

		// Set the prev and next button colors
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the shuffle and repeat button colors
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream and that a ringtone has telephony. Each failure shows its
	 * own toast. On success SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int selectedIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				boolean selectionValid = playlist.isValidIndex(selectedIndex);
				AudioItem audioItem = null;
				if (selectionValid) {
					audioItem = playlist.getItem(selectedIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						// Make sure the device can actually handle the
						// ringtone type we're trying to set
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title so onSaveInstanceState can store it and onCreate can put
		// it back.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the playlist index, then checks the row through the adapter and returns when it has no
	 * item there, for example for an index outside the list. With the service known, the playlist
	 * goes to the service and a play intent carries the index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			String serviceAction = audioService.getPlayAction();
			Class serviceClass = audioService.getClass();
			Intent intent = new Intent(serviceAction, null, this, serviceClass);
			intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Clearing the view makes setupPlaybackControls take the new now-playing title from
			// the service.
			trackTitleView = null;

			// When the service is not bound, the same play intent is used to bind it, and
			// onServiceConnected then sets up the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				setupPlaybackControls();
			}
		}
	}

	/**
	 * Only the alarm, notification and ringtone types are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist on later calls, then scrolls to
	 * the saved top row. A waiting playback start plays track 0 only when the service is stopped,
	 * or paused on a different playlist; the waiting flag is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio179759));
			} else {
				PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int top = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(top);
				}
			}
			if (playlistLoadPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist) ) {
					playTrack(0);
				}
				playlistLoadPending = false;
			}
		}
	}

	// If the audio service already has a matching playlist, hand it the newly
	// loaded one and try to select the track that is currently playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list does not match the new list, the method gives up unless
				// the two are the same playlist by isSameAs, and otherwise looks for the playing
				// track in the new list.
				if (!servicePlaylist.matches(playlist)) {
					// Make sure the service playlist is mostly the
					// same as the loaded (expanded) playlist
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Try to find the current track
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when its item equals the service's
					// current item. Otherwise the new list is searched first for the item and then
					// by its uri; for example, a track at index 4 that moved to 2 is found at 2.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied even when no index was found, so the list shows the
				// service's real state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Ignores every broadcast while the service plays some other playlist, so another list's
	 * events never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateName = intent
							.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra is ignored.
					if (stateName == null) {
						return;
					}
					AudioService.PlaybackState state;
					try {
						// A state name that matches no PlaybackState is ignored instead of
						// crashing the receiver.
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (state) {
					// Paused starts blinking the time label. Playing, Preparing and Stopped stop
					// the blinker and make the label visible again, so it is not left hidden
					// halfway through a blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Playing:
						setupPlaybackControls();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							String trackName = audioService.getNowPlayingText();
							setTrackTitle(trackName);
						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					// Stopped resets the seek bar and time and clears the title, unless the title
					// already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after every handled state change so their play-state
					// markers follow the service.
					RecyclerView.Adapter listAdapter = recyclerView
							.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.mivorio.dev531164.app555919.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String trackName = intent
							.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, a non-empty text
					// is replaced by "" unless the title already shows no_track, so a stopped
					// player shows no track name.
					if (trackName != null && trackName.length() != 0) {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							trackName = "";
						}
					} else {
						trackName = getString(R.string.no_track);
					}
					setTrackTitle(trackName);
				} else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR"
						.equals(action)) {
					String message = intent
							.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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
	 * LOADED and EXPANDED both take the manager's current playlist, reapply the saved modes, sync
	 * the service and refresh the list. LOADED also saves the list and restarts blinking when
	 * paused; EXPANDED hides the spinner. NOT_LOADED starts an expansion instead, and an ERROR
	 * with ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service with the
				// old list; a service with no playlist counts as playing this one.
				boolean isPlaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				// Save the repeat and shuffle modes so they can be restored
				// after the load
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Read before the swap so the new playlist keeps the user's modes instead of
				// whatever modes it arrived with.
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				// Update the current activity if appropriate
				Playlist newPlaylist = Audio179759_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the displayed list
					refreshList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					// Save the updated playlist
					savePlaylist();

					// Update the audio service
					if (isPlaylistPlaying && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Update the UI
					setupPlaybackControls();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				// Save the repeat and shuffle modes so they can be restored
				// after the load
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				// Update the current activity if appropriate
				Playlist newPlaylist = Audio179759_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI
					refreshList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					if (isPlaylistPlaying && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * A controls color of -1 leaves the background unchanged. The theme color is then passed on,
	 * where -1 means it is read from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int controlsColor, int themeColor) {
		if (controlsColor != -1) {
			controlsBackgroundColor = controlsColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(themeColor);
	}

	/**
	 * Brings cache entries in line with the playlist on a background thread and returns whether
	 * anything changed. The activity field must be set before execute, because every step reads
	 * through it.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {
		Audio179759 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object... parameters) {
			boolean updated = false;
			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					boolean cacheEnabled = CacheSettings.isCacheEnabled();
					boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
					if (activity.audioService != null) {
						// isSameAs decides whether the current track's state is written; the
						// current track is looked for only when this playlist is the one playing.
						boolean isPlaylistPlaying = activity.playlist
								.isSameAs(activity.audioService
										.getPlaylist());
						// When another playlist is playing, AudioItem.empty() stands in for the
						// current track. isSameAs then matches no row, so every PLAYING or
						// STREAMING entry is reset to STOPPED.
						AudioItem currentTrack = isPlaylistPlaying ?
								activity.audioService
										.getCurrentItem()
										: AudioItem.empty();
						int itemCount = activity.playlist
								.size();
						// isCancelled is checked on each pass, so cancel(true) in onStop ends the
						// walk between items.
						for (int index = 0; index < itemCount
								&& !isCancelled(); index++) {
							AudioItem audioItem = activity.playlist
									.getItem(index);
							if (audioItem != null) {
								String sourceUri = audioItem.uri;
								boolean isCurrentTrack = audioItem
										.matches(currentTrack);
								if (activity.cacheService
										.contains(sourceUri)) {
									CacheItem cacheItem = activity.cacheService
											.getItem(sourceUri);
									// A saved flag survives only when caching is enabled and the
									// file is still on disk; otherwise it is cleared and counted
									// as a change.
									if (cacheItem.saved) {
										boolean shouldRemoveFromCache = true;
										if (cacheEnabled) {
											if (activity.isCached(sourceUri)) {
												shouldRemoveFromCache = false;
											}
										}
										if (shouldRemoveFromCache) {
											activity.cacheService
													.setSaved(sourceUri, false);
											updated = true;
										}
									}
									CacheItem.CacheState cacheState = cacheItem.state;
									// Queued entries start downloading only with auto-download on,
									// and only for downloadable items that are not live streams.
									if (startDownloads
											&& cacheState == CacheItem.CacheState.QUEUED) {
										if (audioItem.isDownloadable()) {
											if (!audioItem.type
													.isLiveStream()) {
												activity.cacheService
														.download(audioItem.uri, false, false);
											}
										}
									} else if (cacheState == CacheItem.CacheState.PLAYING
											|| cacheState == CacheItem.CacheState.STREAMING) {
										// A PLAYING or STREAMING entry that is not the current
										// track of the playing list is reset to STOPPED.
										if (!isPlaylistPlaying
												|| !isCurrentTrack) {
											activity.cacheService
													.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
											updated = true;
										}
									}
								}
								// The current track is marked STREAMING or PLAYING while playing,
								// depending on isStreaming, and PAUSED while paused; in other
								// states its entry is left as it is.
								if (isPlaylistPlaying
										&& isCurrentTrack) {
									if (activity.audioService
											.isPlaying()) {
										if (activity.audioService
												.isStreaming()) {
											activity.cacheService
													.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
											updated = true;
										} else {
											activity.cacheService
													.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
											updated = true;
										}
									} else if (activity.audioService
											.isPaused()) {
										activity.cacheService
												.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					} else {
						// Without the audio service, only the saved flags are checked and no play
						// states are touched.
						int itemCount = activity.playlist
								.size();
						for (int index = 0; index < itemCount
								&& !isCancelled(); index++) {
							AudioItem audioItem = activity.playlist
									.getItem(index);
							if (audioItem != null) {
								String sourceUri = audioItem.uri;
								if (activity.cacheService
										.contains(sourceUri)) {
									CacheItem cacheItem = activity.cacheService
											.getItem(sourceUri);
									if (cacheItem.saved) {
										boolean shouldRemoveFromCache = true;
										if (cacheEnabled) {
											if (activity.isCached(sourceUri)) {
												shouldRemoveFromCache = false;
											}
										}
										if (shouldRemoveFromCache) {
											activity.cacheService
													.setSaved(sourceUri, false);
											updated = true;
										}
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// The list is redrawn only for a run that was not cancelled and that changed
			// something.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True from the bind call until onStop, so onStart does not bind a second time while the
	 * connection is still pending.
	 */
	private boolean bindRequested;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ServiceConnection audioConnection;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinker;
	private CacheUpdateTask cacheUpdateTask;
	private AudioService audioService;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	int appNameId;
	private Runnable progressRunnable;
	/**
	 * Holds the sound request code, 1 to 3, while a permission step is waiting, and -1 otherwise.
	 */
	private int pendingRequestCode;
	/**
	 * Holds the track chosen for a sound while a permission step is waiting, and -1 otherwise.
	 */
	private int pendingTrackIndex;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	Cancellable trackInfoLoader;
	protected RecyclerView recyclerView;
	/**
	 * The last live-stream uri whose info page could not be read. isNewBadHtml checks it to skip a
	 * repeated fetch, and it is saved across restarts.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * When true, the next refreshList or onServiceConnected starts track 0 and clears it.
	 */
	private boolean playlistLoadPending;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * then shows the spinner.
	 */
	private boolean refreshSpinnerPending;
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private View trackInfoView;
	AudioItem pendingTrackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType;
	private Toast toast;
	private int activeColor;
	private int inactiveColor;
	private boolean serviceBound;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuEnabled;
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; dialog
	 * updates from task callbacks go through it.
	 */
	private final Handler handler;
	private int lastRotation;

	/**
	 * Before Android M there is no runtime grant for writing system settings, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts a progress spinner on the refresh item. When the menu has not been created yet, it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Removes the spinner when the item exists and clears any waiting request in all cases.
	 */
	private void hideRefreshProgress() {
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshSpinnerPending = false;
	}

	/**
	 * True only when the service exists and holds a playlist that isSameAs the activity's own.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Looks up the seek bar again on each call. It is enabled only while the service plays this
	 * playlist: the max is set to the duration, position and total time are filled in, and polling
	 * starts if playing. In every other case it is disabled.
	 */
	private void setupPlaybackControls() {
		SeekBar sb = (SeekBar)findViewById(R.id.seekbar);
		seekBar = sb;
		if(sb != null)
			if(audioService != null && isPlayingThisPlaylist()) {
				sb.setEnabled(true);
				if(audioService.isPrepared()) {
					sb.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, which
					// happens after playTrack or onStop clears it.
					if(trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					if(position != -1) {
						sb.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						sb.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total_duration = audioService.getDuration();
					if(total_duration != -1) {
						String total_duration_string = TimeFormatter.format(total_duration);
						setTotalTimeText(total_duration_string);
					} else {
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
						sb.postDelayed(progressRunnable, 1000L);
				} else {
					sb.setProgress(0);
				}
				sb.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player. Changes made by setProgress pass fromUser as
						// false and are ignored here.
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);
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
				sb.setEnabled(false);
			}
	}

	/**
	 * Passes the playlist through the manager's static current-playlist holder and then starts
	 * SAVE with the JSON file name, so the manager must read the holder when it handles the
	 * intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev531164.app555919.Audio179759.PlaylistManager.action.SAVE",
				null, this, Audio179759_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179759_playlist.json");

		Audio179759_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

    /**
     * Runnable that closes the progress dialog and shows a toast that the track info could not be
     * read; it holds the activity explicitly.
     */
    final class Audio179759$19
            implements Runnable
    {

        Audio179759$19(Audio179759 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
        }

        final Audio179759 activity;
    }

    /**
     * Fills the info fields from media tags. The title always comes from the item, and null
     * metadata leaves artist, album and year empty. It then replaces dialog 3 with dialog 2.
     */
    final class Audio179759$17
            implements TrackInfoListener
    {


        Audio179759$17(Audio179759 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata)
        {
            activity.removeDialog(3);
            activity.trackInfoTitle = item.title;
            if (metadata != null)
            {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else
            {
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

        final Audio179759 activity;
        final AudioItem item;
    }

    /**
     * Shows the info dialog with only the item's title and description, for when the asset
     * descriptor could not be opened.
     */
    final class Audio179759$18
            implements Runnable
    {


        Audio179759$18(Audio179759 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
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

        final Audio179759 activity;
        final AudioItem item;
    }

    /**
     * Passes metadata to showTrackInfo. On error, codes -3 and -1 record the given html value as
     * lastBadHtml, and every other code is ignored.
     */
    final class Audio179759$16
            implements TrackInfoListener
    {


        Audio179759$16(Audio179759 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata)
        {
            activity.showTrackInfo(item, metadata);
        }

        public final void onError(String html, int code)
        {
            switch (code)
            {
                default:
                    return;

                case -3: 
                case -1: 
                    activity.lastBadHtml = html;
                    return;
            }
        }

        final Audio179759 activity;
        final AudioItem item;
    }
}
