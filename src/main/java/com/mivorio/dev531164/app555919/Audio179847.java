/*
 * Shows an audio playlist as a list with a player strip (play, pause, previous, next, seek bar,
 * shuffle and repeat) and drives playback through a bound AudioService. It takes the playlist from
 * one of two sources. Expandable playlists are loaded or expanded by Audio179847_PlaylistManager,
 * which answers with broadcasts, and other playlists are built from resource arrays in onCreate.
 * State reaches the UI through three receivers registered in onStart and removed in onStop, while
 * user actions go back as startService intents or direct calls on the bound service. Row context
 * menus offer track info dialogs, sharing, cache actions and setting a track as ringtone,
 * notification or alarm sound. Setting a sound first asks for write-settings access, then for
 * storage permission. Shuffle and repeat modes persist in a named SharedPreferences file and the
 * list position persists in the activity's own preferences.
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

/**
 * Audio list.
 */
public class Audio179847 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/** Message sent when an audio item has been set as a ringtone. */
	private static final String SET_RINGTONE_SUCCESS = "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET";

	/** Message sent when an error occurs while trying to set a ringtone. */
	private static final String SET_RINGTONE_ERROR = "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR";

	/**
	 * Instance-state key for whether the track info dialog is open; onCreate reads it back and,
	 * when it is set, asks for the playlist with a maximum age of zero instead of one day.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Instance-state key for the stream URI that last produced no metadata, so isNewTrackHtml
	 * keeps skipping that URI after the activity is recreated.
	 */
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Instance-state key for the description scroll offset of the track info dialog;
	 * onSaveInstanceState writes it only while the dialog is showing, and onCreate reads it with a
	 * default of 0.
	 */
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/** Key for saving whether the refresh action is needed in instance state. */
	private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";

	/** Key for saving pending refresh progress in instance state. */
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";

	/** Key for saving whether the playlist is expandable in instance state. */
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/** Key for the track info dialog title in instance state. */
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

	/** Key for the track info dialog album in instance state. */
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	/** Key for the track info dialog artist in instance state. */
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

	/** Key for the track info dialog year in instance state. */
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

	/** Key for the track info dialog description in instance state. */
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/** Key for the track info dialog shoutcast status in instance state. */
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	/** Key for saving the current status of the activity in instance state. */
	private static final String KEY_STATUS = "StatusText";

	/** Key for saving the current audio item when getting track info. */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that was waiting for that access.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Name of the preferences file for repeat and shuffle modes, kept apart from getPreferences,
	 * which holds the list position, player state and current track.
	 */
	private static final String SETTINGS_NAME = "com.mivorio.dev531164.app555919.AudioActivity";

	/** Key for saving the repeat mode in shared preferences. */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/** Key for saving the playlist mode in shared preferences. */
	private static final String KEY_PLAYLIST_MODE= "PLAYLIST_MODE";

	/**
	 * Id of the track info dialog, built in onCreateDialog and filled from the trackInfo fields in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Id of the indeterminate progress dialog; preparing it is what starts the metadata fetch for
	 * pendingItem.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstRun = true;

	/**
	 * Static, so every instance of the activity shares one helper; shouldShowAds asks it whether
	 * ads are on.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	private int controlsBackgroundColor;
	/**
	 * Last text put in the track title view; it is saved under KEY_STATUS and compared with the
	 * no_track string to decide whether a stopped state clears the title.
	 */
	private String statusText;

	/**
	 * Set when the AudioService binding connects and cleared in onDestroy; most playback actions
	 * check it for null and do nothing while it is unset.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
	/**
	 * When this is null, download and delete requests are sent as startService intents to
	 * AudioCacheService instead of direct calls.
	 */
	private AudioCacheService cacheService;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
	 * null checks keep a receiver from being registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /** Task to sync the cache with the playlist. */
	private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Inflated layout of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads the scroll position of its ScrollView.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog; each path that opens the dialog writes all of them
     * first, and they are saved in instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before the progress dialog is shown, cleared
     * when results arrive or the fetch is cancelled, and saved as a parcelable so onCreate knows a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; onDestroy and cancelling the progress dialog both cancel it and drop
     * the reference.
     */
    Cancellable infoTask;
    /**
     * Written from metadata callbacks, hence volatile; a stream URI stored here is treated as
     * having no info page and is not fetched again.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the track resources describe a playlist that the playlist manager has to expand;
     * it also decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as the playlist and the service are both available;
     * onCreate resets it to false.
     */
    private boolean awaitingPlaylist;
    private boolean retainingInstance;

	protected RecyclerView recycler;
	/**
	 * savePreferences reads the first fully visible row from this manager and refreshTrackList
	 * scrolls back to it.
	 */
	protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when refreshNeeded is true at menu creation;
     * showRefreshProgress puts a spinner in its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while no menu item existed yet, so onCreateOptionsMenu can
     * show the spinner later; it is also saved in instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when both describe the same list, so later index and order changes apply to the
     * list that is playing.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private SeekBar seekBar;
    /**
     * Views are looked up lazily on first use; onStop nulls trackTitleView and seekBar so they are
     * found again, and playTrack nulls trackTitleView to force a fresh title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** App name string resource for an empty share text; -1 uses the app label. */
    int appNameId = -1;
    /**
     * Ringtone request kept across permission prompts: type 1 is ringtone, 2 notification, 3
     * alarm, together with the row index; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so quick mode changes replace its text instead of stacking several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start from the same fixed value; applyThemeColors replaces them with colors from
     * the toolbar theme when that theme resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding a second time while a bind is still pending; onStop resets it
     * together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Decide which context menu entries are offered; onContextItemSelected checks the same flags
     * again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

	/** Controls blinking of current time text while paused. */
	private boolean blinkVisible = false;

    /** Handler used to post UI updates. */
    private final Handler handler = new Handler();

	/** Rotation of the display when the activity was created. */
	private int lastRotation = -1;

	/**
	 * Connection to AudioService: stores the service, syncs the seek bar, then either adopts the
	 * service's playlist or hands it the activity's playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder carries a reference to the service; the cast assumes the bound service
			// returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// If paused then blink the current time
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// A non-empty service playlist equal to ours replaces the activity's instance, so both
			// share the current index and order; a null or empty one receives the activity's list.
			// A different non-empty service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist volatilePlaylist = audioService.getPlaylist();
				if (volatilePlaylist != null && volatilePlaylist.size() != 0) {
					if (playlist.isSameAs(volatilePlaylist)) {
						playlist = volatilePlaylist;
                        // Resetting the retry count and turning auto play off means that attaching
                        // to the service does not start playback by itself.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(volatilePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// A play request made before the service connected is served now, starting at the
				// first track.
				if (awaitingPlaylist) {
					playTrack(0);
					awaitingPlaylist = false;
				}
		    }

            // The icons follow the saved preferences rather than the service, so they agree with
            // the menu check marks.
            updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
	    }

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// Stores the cache service and passes this activity's cache file name to requestPlay.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestPlay("Audio179847_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag and the listener are cleared; cacheService keeps its last
			// reference.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

    /** Controls blinking of current time text while paused. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility, so the time text alternates between shown and hidden
			// while the timer runs; the code that stops the timer makes the text visible again
			// itself.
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
	 * Polls the service once a second while playing; it reposts itself only while isPlaying is
	 * true, so a pause ends the loop and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar still receives -1, which
					// SeekBar clamps to its minimum, and the text reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * Delegates to the shared helper, using the fixed key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

	/**
	 * Second step of a ringtone request, after write-settings access: it checks the storage write
	 * permission, asks for it when missing, and otherwise calls setAsRingtone. The type doubles as
	 * the permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
	 * notification and alarm. The pending pair is stored first so the asynchronous answer can find
	 * the track.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio179847.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Permission is already held, so the request runs now: 1 maps to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION and 3 to TYPE_ALARM, while other values do nothing. The pending
			// pair is cleared because nothing is left waiting.
			switch (type) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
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
	 * Checks the request and hands the work to SetRingtoneService, which reports through the
	 * SET_RINGTONE broadcasts. Each failed check ends in a long toast: no mounted storage, no
	 * playlist, an index out of range or a null item, a live stream, or a ringtone on a device
	 * without phone service.
	 */
	private void setAsRingtone(int index, int type) {
		// Storage must be mounted before anything else is checked; the toast names the sound type
		// through getSoundTypeName.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams cannot be set as a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs phone service; notification and alarm
						// sounds pass on devices without it.
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist folder and the ringtone type travel to the
							// service as extras.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs each time the menu is shown and checks the submenu entries that match the saved modes,
	 * so the check marks follow changes made with the control buttons. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_on;
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Null or empty messages are ignored; the first call creates an empty toast and later calls
	 * replace its text and show it again.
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
	 * Inflates the menu, then keeps or removes share and refresh according to the activity's
	 * flags. refreshItem is captured here so showRefreshProgress can put a spinner on it, and a
	 * spinner requested before the menu existed is shown now because refreshSpinning recorded it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

    /**
     * handled decides whether the base class also sees the item: the shuffle entries set it to
     * false after acting, and the repeat entries do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
		switch (itemId) {
        case R.id.share:
			// With a prepared service the text is the listening_to string for its now-playing
			// text, followed by the stream URI for remote items; for example "Song" and a remote
			// URI u give listening_to("Song"), a space, then u. A now-playing text equal to
			// no_track is left out.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentStream = audioService.getCurrentItem();
				if (currentStream != null && currentStream.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentStream.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getCurrentItem());
			}
            if (text.length() == 0) {
				text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
			}
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            break;
        // Stopping goes through startService with the service's stop action, so the command
        // reaches the running service as an intent.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            break;
        // Saving first keeps the list position and current track in preferences while the playlist
        // is rebuilt; expandPlaylist also starts the spinner.
        case R.id.refresh:
            // Save the list position
            savePreferences();

            // Reload the playlist
			expandPlaylist();

			Analytics.logEvent("Audio", "Refresh", "Audio179847");
			Analytics.logEvent("Audio", "Refresh", null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Class names come from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Formats an item for sharing: the title, then whichever of album, artist and year are
	 * present, in parentheses and joined by commas, then the URI for remote items. For example
	 * title "A", an empty album, artist "B" and year "1999" give "A (B, 1999)". Without a title
	 * the URI is used alone. The result is always passed through listening_to, even with an empty
	 * argument.
	 */
	private String getNowPlayingText(AudioItem currentItem) {
		String text = "";
		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;

				boolean albumOk = album != null && album.length() > 0;
				boolean artistOk = artist != null && artist.length() > 0;
				boolean yearOk = year != null && year.length() > 0;
				text = title;
				if (albumOk || artistOk || yearOk) {
					text = text + " (";
					if (albumOk) {
						text = text + album;
						if (artistOk) {
							text = text + ", " + artist;
						}
						if (yearOk) {
							text = text + ", " + year;
						}
					} else if (artistOk) {
						text = text + artist;
						if (yearOk) {
							text = text + ", " + year;
						}
					} else {
						if (yearOk) {
							text = text + year;
						}
					}
					text = text + ")";
				}
				if (currentItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else {
				String path = currentItem.uri;
				if (path != null && path.length() > 0) {
					text = currentItem.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Negative positions are ignored; any other position starts playback of that row and is
	 * logged.
	 */
	@Override
    public final void onItemClick(int position) {
        if (position >= 0) {
			playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179847");
        }
    }

    /**
     * Builds the row menu with the row index as item id and the group id as the action: 6 is track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share, matching the cases in
     * onContextItemSelected. Track info appears only for a non-null item, and ringtone also needs
     * phone service. Out-of-range indexes get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasPhoneService()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
            }
		}
    }

    /**
     * Reads the row index from the item id and the action from the group id; an id of -1 and
     * unknown groups go to the base class. Groups 11 to 19 cover download, cancel, play, pause,
     * stop, restart and delete for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
		boolean processed = true;
		if (i != -1) {
            int index = i;
            switch (item.getGroupId()) {
			// Sound actions need write-settings access first; without it the settings screen is
			// requested, and the stored type and index resume the flow in onActivityResult.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// Shares the selected row, not the track that is playing; the text comes from
			// getNowPlayingText for that item.
			case 4:
				if (shareAllowed) {
					String text = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							text = getNowPlayingText(currentItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
				}
				break;
			// Track info parks the item in pendingItem and shows the progress dialog;
			// onPrepareDialog for that dialog starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(index);
					if (selected != null) {
						selected.type.isLiveStream();
						pendingItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
				}
				break;
            // Downloads with autoplay through the bound cache service when there is one, otherwise
            // as a DOWNLOAD intent that starts the cache service. Live streams and items that are
            // not downloadable are skipped.
            case 11:
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
                        } else {
							Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                            startService(intent);
                        }
						Analytics.logEvent("Audio", "Play", "Audio179847");
					}
                }
                break;
            // Same download as group 11, but without autoplay.
            case 12:
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
                        } else {
							Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
				playTrack(index);
				Analytics.logEvent("Audio", "Play", "Audio179847");
				break;
			case 15:
				playTrack(index);
				Analytics.logEvent("Audio", "Play", "Audio179847");
				break;
			// Pause acts only when the service is playing this playlist and the row is its current
			// track, so the entry does nothing on any other row.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Stop follows the same rule as pause: only the current row of the playlist the
			// service is playing.
			case 17:
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Restart seeks to zero when the row is the one playing and resets the row's cached
			// progress; for other rows it only resets cached progress, which needs the cache
			// service. The list is redrawn only when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean handledClick = false;
					if (playingThisTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						handledClick = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						handledClick = true;
					}
					if (handledClick) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
				break;
            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
                        } else {
							Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                processed = super.onContextItemSelected(item);
                break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control strip and wires its buttons, restores dialog and refresh state, then
     * obtains a playlist: an expandable one is loaded through the playlist manager, any other is
     * built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179847_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating the stub is what lets the findViewById calls below reach play, pause and the
        // other controls; NO_ID makes the inflated view keep the id set in its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // needInfo is true when a fetch was pending or the info dialog was open; in that case the
        // load below asks for a maximum age of zero instead of one day.
        boolean needInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadTrackInfoHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			needInfo = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS);

			// Restoring the last status text keeps the title visible before the service
			// reconnects.
			if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		awaitingPlaylist = false;
        // When the playlist manager is idle, the activity decides afresh whether the playlist
        // needs expanding. While the manager is still loading or expanding, its broadcast will
        // deliver the playlist, so only the flags are set and a spinner is shown for an expansion.
        if (! Audio179847_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio179847_track_types,
				R.array.Audio179847_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours; loadPlaylist passes it as the maximum age of the saved
				// playlist file.
				loadPlaylist(!showingTrackInfo && !needInfo ? 86400000L : 0L);
            } else {
				// A playlist that needs no expanding is built in place from the track resource
				// arrays, with the saved modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179847/playlist_555919_531164_179847";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
					R.array.Audio179847_track_files, R.array.Audio179847_track_titles,
					R.array.Audio179847_track_descriptions, R.array.Audio179847_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				refreshTrackList();
            }
        } else {
            // Without saved state the flags would stay false, so they are recomputed here; with
            // saved state they were restored above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio179847_track_types,
					R.array.Audio179847_track_files);
			}

            if (Audio179847_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded once, at creation.
			this.lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
    }

	/**
	 * Colors the controls. A themeColor of -1 means use the toolbar theme's text color; any other
	 * value is used as it is. Play, pause, previous, next, the title and the times get the active
	 * color. Shuffle and repeat start with the inactive color, and the icon updaters switch them
	 * to active for modes that are on. If no toolbar theme resolves, both colors keep their
	 * previous value and inactive equals active.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SET_RINGTONE_SUCCESS.equals(action)) {
			} else if (SET_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Reacts to AudioService broadcasts only while the service is playing this activity's
	 * playlist, so playback of another list leaves these controls alone. STATE_CHANGED updates the
	 * title, buttons, blinking and seek bar; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio179847.this.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra is ignored.
					if (state == null) {
						return;
					}
					// valueOf throws for names that are not PlaybackState constants; such
					// broadcasts are dropped along with a missing state.
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playbackState) {
						// Preparing shows the new title and the pause button, stops blinking with
						// the time visible, and resets the position to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// The seek bar may have been nulled in onStop, so it is looked up again.
						// The title is cleared unless it already shows no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) Audio179847.this.findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing resyncs the bar, which also restarts the one-second updater, and
						// ends any blinking.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Paused starts the blink; the other states stop it and make the time
						// visible again.
						case Paused:
							updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
						default:
							break;
                    }
                    // Rows show per-track playback state, so every state change redraws them.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text is blanked while the
					// service is stopped, unless the title already reads no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
					// ignore
				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ignore
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, reapply the saved modes, sync it into the service and redraw, and LOADED also
	 * saves it back. NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING
	 * ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service is bound and either
				// holds no playlist or holds one equal to the old list.
				boolean isPlayingOrPaused = audioService != null;
				if (isPlayingOrPaused && audioService.getPlaylist() != null) {
					isPlayingOrPaused = audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio179847_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved preferences win over whatever modes the stored playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (isPlayingOrPaused) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// If the service is paused on this list, the blink resumes, since the new list
					// came in without a state broadcast.
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingOrPaused = audioService != null;
				if (isPlayingOrPaused && audioService.getPlaylist() != null) {
					isPlayingOrPaused = audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio179847_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlayingOrPaused) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
                }
				// The spinner ends whether or not the manager had a playlist to hand over.
				hideRefreshProgress();
			} else if ("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.ERROR".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (state != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(state);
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

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * if the service is already playing an equivalent playlist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				// Both callers assign the field playlist to the argument just before calling, so
				// both checks compare against the new list. A service list that neither matches
				// nor is the same as the new list makes the method return without handing anything
				// over.
				if (!activePlaylist.matches(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Finds the service's track in the new list: the service list's own current
					// index if it still points at the service's current item, otherwise that item
					// looked up by object and then by URI. A result of -1 fails isValidIndex and
					// leaves the new list's index as it was.
					int currentIndex = activePlaylist.getCurrentIndex();
					if (currentIndex == -1
						|| !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied so savePreferences records what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Cancel any running track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTask.stop();
    }

    /**
     * Play gives the service the activity's playlist and starts at its current index, or 0 without
     * a playlist. Previous and next go to the service when it plays this list; otherwise they only
     * move the playlist's current index and redraw, so the next play starts from there.
     */
    @Override
    public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
						(playlist != null) ?
							playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.logEvent("Audio", "Play", "Audio179847");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Sets the current index, then starts the service's play action for that index. The item is
     * taken from the adapter, so nothing plays before the list has an adapter or without a
     * service. If the service is not bound, the same intent is used to bind and the connection
     * callback refreshes the seek bar; otherwise the bar is refreshed here.
     */
    private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
			startService(intent);
			// update the track title when the service starts
			trackTitleView = null;
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
        }
    }

    /**
     * Asks the user to allow system settings changes. OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS, and onActivityResult continues with the stored
     * type and track; cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRingtoneType = type;
		pendingTrackIndex = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
		});
	}

	/**
	 * Looks the seek bar up again and syncs it with the service; the bar is enabled only while the
	 * service plays this playlist. With a prepared player it takes the duration as max, shows
	 * position and total time, and starts the one-second updater while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows as 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the player only while this playlist is playing, though the time
				// text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
						 boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else { // Audio service is not playing this playlist
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Compares playlists only; it does not check whether audio is actually playing, so a paused or
     * stopped service on the same list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved in instance
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up on first use; missing views are skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
	 * Shows pause instead of play only when asked for the playing state and the service plays this
	 * list; when both buttons exist, one is visible and the other gone.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean showPause = play && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * A controls background of -1 leaves the background unchanged; the theme color then goes to
     * the one-argument version, where -1 means use the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int controlsBackColor, int themeColor) {
		if (controlsBackColor != -1) {
			this.controlsBackgroundColor = controlsBackColor;
			final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(themeColor);
    }

    /**
     * Creates the two dialogs; onPrepareDialog fills them each time they are shown. OK and cancel
     * on the info dialog both clear showingTrackInfo, so it is not shown again after a recreate.
     * Cancelling the progress dialog cancels a running fetch and removes the dialog, so the next
     * request builds a new one.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides the heading,
     * separator and text of any section whose value is null or empty; the title falls back to
     * track_has_no_title. For the progress dialog, starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						text.setText(getString(R.string.track_has_no_title));
					} else {
						text.setText(trackInfoTitle);
					}
				}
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
				} else {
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
				} else {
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
				} else {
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

				View castHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View castLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView castText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (castHeading != null) {
						castHeading.setVisibility(View.VISIBLE);
					}
					if (castLine != null) {
						castLine.setVisibility(View.VISIBLE);
					}
					if (castText != null) {
						castText.setText(trackInfoShoutcast);
						castText.setVisibility(View.VISIBLE);
					}
				} else {
					if (castHeading != null) {
						castHeading.setVisibility(View.GONE);
					}
					if (castLine != null) {
						castLine.setVisibility(View.GONE);
					}
					if (castText != null) {
						castText.setVisibility(View.GONE);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, once the description has its
                            // height; it restores the offset saved by the previous instance.
                            scrollView.post(new Runnable() {
								@Override
								public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY);
                                }
                            });
                        }
                    }
				} else {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// For live streams the info page is fetched unless this URI last returned nothing;
				// in that case the item's own fields are shown at once.
				if (item.type.isLiveStream()) {
					if (isNewTrackHtml(item.uri)) {
						pendingItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
									@Override
									public void onTrackInfo(TrackMetadata metadata) {
										// A null result, or one identical by reference to
										// TrackMetadata.empty(), records the URI so later requests
										// skip the fetch.
										if (metadata == null || metadata == TrackMetadata.empty()) {
											// remember the stream so its info page is not requested again
											lastBadTrackInfoHtml = item.uri;
										}
										showTrackInfo(item, metadata);
                                    }
							};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
                        task.execute(item.uri);
                    } else {
						showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
					// For files, tags are read in the background. The callback posts to the main
					// thread to swap the progress dialog for the info dialog, a null result first
					// becomes empty metadata, and a missing tag title falls back to the item's
					// title.
					pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata tags) {
							if (tags == null) tags = TrackMetadata.empty();
							onResultsReceived(tags.getSongTitle(), tags.album, tags.artist, tags.year);
						}

						public void onResultsReceived(final String title, final String album,
								final String artist, final String year) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
                        }
					};
					if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
                        try {
							String assetName = item.uri;
							// Asset names are relative to the playlist folder when one is set; for
							// example folder "music" and URI "a.mp3" open "music/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
                    } else {
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
                    }
                }
            } else {
				// Nothing to fetch, so the progress dialog is removed through a posted call, after
				// the current prepare and show have finished, and the case is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * True for a non-null URI that differs from the one last recorded as having no info; null is
	 * never new.
	 */
	private boolean isNewTrackHtml(String html) {
        boolean different = false;
        if (html != null && !html.equals(lastBadTrackInfoHtml)) {
            different = true;
        }
        return different;
	}

	/**
	 * True only with a cache service, a non-empty path and a cache file for it present on disk.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getPath(path)).exists();
	}

	/**
	 * Clears the fetch state, then on the main thread swaps the progress dialog for the info
	 * dialog. With real stream metadata the title gains the current song after a blank line, and
	 * the stream section lists status, listeners, peak, maximum and bitrate, one per line;
	 * otherwise only the item title shows. Artist, album and year are set empty.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata results) {
		infoTask = null;
        pendingItem = null;
        if (handler != null) {
			final TrackMetadata finalResults = results;
			final AudioItem finalItem = item;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (finalResults != null && finalResults != TrackMetadata.empty()) {
						String breakLine = System.getProperty("line.separator");
						if (finalResults.getSongTitle().length() > 0) {
							trackInfoTitle = finalItem.title + breakLine + breakLine + finalResults.getSongTitle();
						} else {
							trackInfoTitle = finalItem.title;
						}
						// Any non-zero status counts as online.
						String status = finalResults.status != 0
								? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status
								+ breakLine + getString(R.string.metadata_current_listeners,
									finalResults.currentListeners, finalResults.uniqueListeners)
								+ breakLine + getString(R.string.metadata_peak_listeners,
									finalResults.peakListeners)
								+ breakLine + getString(R.string.metadata_max_listeners,
									finalResults.maxListeners)
								+ breakLine + getString(R.string.metadata_bitrate,
									finalResults.bitrate);
					} else {
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
                    Audio179847.this.showDialog(DIALOG_TRACK_INFO);
					// This check runs after the callback may have recorded the URI as bad, so a
					// URI that just failed is logged as invalid.
					if (isNewTrackHtml(finalItem.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Back from the write-settings screen: if access is now granted and a request is pending, the
	 * flow continues with the storage permission step; otherwise the request is dropped. The base
	 * class is called for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types used by setRingtoneWithPermission; a grant calls
	 * setAsRingtone for the stored track with the matching RingtoneManager type. Empty result
	 * arrays and denials do nothing. The pending pair is cleared afterwards for every code,
	 * including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument; back or
        // a touch outside goes to the separate cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
		dialog.show();
	}

    private boolean canWriteSettings() {
        boolean granted = true;
        // Before Android M there is no runtime write-settings check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
	}

    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE rules
        // it out.
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * icon, saves the mode and shows an optional toast. When shuffling, the service list is
     * shuffled again only if there is no activity list or its order differs from the one just
     * shuffled, so a single shared instance is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		Playlist listPlaylist = null;
		if (playlist != null) {
			listPlaylist = playlist;
			listPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
                listPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean showNewList = listPlaylist == null || ! servicePlaylist.hasSameOrder(listPlaylist);
                if (showNewList) {
					servicePlaylist.shuffle();
				}
			}
		}
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the next getPlaylistMode call already returns
				// the new mode.
				editor.commit();
            }
        }
		if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the icon and saves it; the order of
     * the list is not changed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // Unknown modes fall through to SEQUENTIAL, which shows the plain drawable in the
            // inactive color; SHUFFLE keeps the current drawable and only switches it to the
            // active color.
            switch (mode) {
            default:
                // fall through
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK
            // the single-repeat icon in the active color, and ALL_TRACKS the plain icon in the
            // active color; in that case the later setColorFilter call is the one that takes
            // effect.
            switch (mode) {
            default:
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
            }
        }
    }

	/**
	 * Saves the dialog state and refresh flags that onCreate reads back. The scroll offset is read
	 * from the live dialog only while it is showing; otherwise the key is absent and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadTrackInfoHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, refreshSpinning);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and current track are written to preferences on each pause, so they
		// survive the activity being stopped.
		savePreferences();
		retainingInstance = false;
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores in the activity's own preferences the first fully visible row, using 0 when no row is
	 * fully visible, plus the playlist's player state and current index; refreshTrackList reads
	 * listIndex back to scroll.
	 */
	private void savePreferences() {
        if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1) {
				firstPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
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
	 * When an expandable playlist comes back into view, ads are refreshed and the manager's stored
	 * status is read again: EXPANDED starts a new expansion, and SAVED reloads the saved file with
	 * the one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179847_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called when the activity has become visible.
	 */
	@Override
	protected void onStart() {
		// Binds the audio service once per start and registers the three receivers; onStop undoes
		// each of these steps, so the two methods have to stay paired. The seek bar is then synced
		// with whatever service reference is still held.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 0.
			Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(SET_RINGTONE_SUCCESS);
			filter.addAction(SET_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds and unregisters. The views are nulled so they are looked up again
     * after a restart, and the spinner is hidden, which also resets refreshSpinning.
     */
    @Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (! Audio179847_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
        if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * With a menu item, swaps in the progress action view; without one, records the request in
	 * refreshSpinning so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat
				.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Restores the refresh item's normal action view and clears any recorded spinner request.
	 */
	private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
		refreshSpinning = false;
	}

    /**
     * The playlist reaches the manager through its static current playlist, set just before the
     * SAVE intent; the intent itself names only the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.action.SAVE", null,
				this, Audio179847_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179847_playlist.json");
		Audio179847_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * interval is the maximum age in milliseconds passed to the manager; the answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long interval) {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.action.LOAD", null,
				this, Audio179847_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179847_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built by the expander with the saved modes, then sends the
	 * resource array ids to expand from and asks for a save afterwards. The answer comes back as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, either of which can end the spinner started here.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179847.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio179847_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179847/playlist_555919_531164_179847";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio179847_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179847_track_files);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179847_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179847_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179847_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179847_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, then
	 * scrolls to the saved listIndex. A pending play request starts the first track when the
	 * service is stopped, or paused on some other list.
	 */
	private void refreshTrackList() {
		if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio179847));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
                }
            }
            if (awaitingPlaylist && playlist != null && audioService != null) {
                boolean playlistAreSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistAreSame)) {
                    playTrack(0);
                }
                awaitingPlaylist = false;
            }
        }
	}

	/**
	 * Reads the saved name, defaulting to OFF. valueOf never returns null, so the fallbacks below
	 * apply only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Syncs the audio cache state with the playlist.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/** Activity whose playlist and cache are synced. */
		Audio179847 activity;

		/**
		 * Walks the playlist and corrects the cache records. A saved mark is cleared when caching
		 * is off or the file is gone, queued entries are downloaded when auto download is on, and
		 * playing or streaming entries are stopped unless they are the current item. The current
		 * item then gets STREAMING, PLAYING or PAUSED from the service. Without a service only
		 * saved marks are corrected, and cancelling ends the loop early.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cacheSaved = CacheSettings.isCacheEnabled();
				boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in as current, so no
					// row matches it.
					AudioItem currentItem = isPlayingThisPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nrTracks = activity.playlist.size();
					changed = false;
					for (int i = 0; i < nrTracks && !isCancelled(); i ++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// For example saved true, with caching enabled but no file on
								// disk, gives !(true && false), which is true, so the mark is
								// cleared.
								if (cacheItem.saved && !(cacheSaved && activity.cacheFileExists(path))) {
									activity.cacheService.setSaved(path, false);
									changed = true;
								}
								CacheItem.CacheState currentCacheState = cacheItem.state;
								// Queued entries are downloaded only when auto download is on; an
								// auto-download entry that is also playing is not checked against
								// the stop rule in this branch.
								if (cacheQueued && currentCacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((currentCacheState == CacheItem.CacheState.PLAYING
									|| currentCacheState == CacheItem.CacheState.STREAMING)
									&& (! isPlayingThisPlaylist || ! isCurrentItem)) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int nrTracks = activity.playlist.size();
					changed = false;
					for (int i = 0; i < nrTracks && !isCancelled(); i ++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.contains(path) && activity.cacheService.getItem(path).saved
								&& !(cacheSaved && activity.cacheFileExists(path))) {
								activity.cacheService.setSaved(path, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (! isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Passes stream metadata to showTrackInfo. onMetadataError records the URI for codes -1 and
     * -3, where -3 falls through into the break of -2 and default; other codes record nothing.
     */
    final class Audio179847$16 implements TrackInfoListener {
       final Audio179847 activity;
       final AudioItem item;

       Audio179847$16(Audio179847 activity, AudioItem item) {
          this.activity = activity;
          this.item = item;
       }

       @Override
       public final void onTrackInfo(TrackMetadata result) {
          this.activity.showTrackInfo(this.item, result);
       }

       public final void onMetadataError(String html, int errorCode) {
          switch(errorCode) {
          case -3:
             this.activity.lastBadTrackInfoHtml = html;
          case -2:
          default:
             break;
          case -1:
             this.activity.lastBadTrackInfoHtml = html;
          }

       }
    }

    /**
     * Shows tag metadata for a file item under the item's own title, resyncs the seek bar and logs
     * the MediaMetadata source.
     */
    final class Audio179847$17 implements TrackInfoListener {
       final Audio179847 activity;
       final AudioItem item;

       Audio179847$17(Audio179847 activity, AudioItem item) {
          this.activity = activity;
          this.item = item;
       }

       @Override
       public final void onTrackInfo(TrackMetadata metadata) {
          // When there is no metadata, the artist, album and year are
          // set to empty strings instead of left null.
          this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
          this.activity.trackInfoTitle = this.item.title;
          if(metadata != null) {
             this.activity.trackInfoArtist = metadata.artist;
             this.activity.trackInfoAlbum = metadata.album;
             this.activity.trackInfoYear = metadata.year;
          } else {
             this.activity.trackInfoArtist = "";
             this.activity.trackInfoAlbum = "";
             this.activity.trackInfoYear = "";
          }

          this.activity.trackInfoShoutcast = "";
          this.activity.trackInfoDescription = this.item.description;
          this.activity.showingTrackInfo = true;
          this.activity.updateSeekBar();
          this.activity.showDialog(DIALOG_TRACK_INFO);
          Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
       }
    }

    /**
     * Opens the info dialog with only the item's own title and description and logs the
     * AssetFileDescriptor error source.
     */
    final class Audio179847$18 implements Runnable {
       final Audio179847 activity;
       final AudioItem item;

       Audio179847$18(Audio179847 activity, AudioItem item) {
          this.activity = activity;
          this.item = item;
       }

       @Override
       public final void run() {
          // Used when metadata cannot be read. Only the item's own title and description are shown,
          // and every other field is set to an empty string.
          this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
          this.activity.updateSeekBar();
          this.activity.trackInfoTitle = this.item.title;
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
          this.activity.trackInfoShoutcast = "";
          this.activity.trackInfoDescription = this.item.description;
          this.activity.showingTrackInfo = true;
          this.activity.showDialog(DIALOG_TRACK_INFO);
          Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
       }
    }

    /**
     * Removes the progress dialog and reports unable_to_get_track_info in a long toast.
     */
    final class Audio179847$19 implements Runnable {
       final Audio179847 activity;

       Audio179847$19(Audio179847 activity) {
          this.activity = activity;
       }

       @Override
       public final void run() {
          this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
          Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }
    }
}
