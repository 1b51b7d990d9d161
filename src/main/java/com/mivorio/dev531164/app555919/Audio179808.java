/*
 * Runs a music player screen: it builds or loads a playlist, shows it in a RecyclerView, and sends
 * play, pause, stop, previous and next requests to a bound AudioService as startService intents.
 * When the track resources are not expandable, onCreate builds the playlist from resource arrays.
 * Otherwise a playlist manager service loads, expands and saves a JSON copy and answers with
 * broadcasts, and PlaylistManagerReceiver pushes each result into the adapter and into the
 * service. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them, so audioService, serviceBound and the receiver fields only hold live values
 * between those two callbacks. Shuffle and repeat modes are kept in shared preferences and copied
 * to the local playlist, the service playlist and the indicator icons. Long-press menus lead to
 * setting a ringtone after permission round trips, sharing, cache actions and a track info dialog
 * that background metadata tasks fill.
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
 * Implements the click, context-menu and row-click callbacks itself, so the control buttons and
 * PlaylistAdapter report straight back to this activity.
 */
public class Audio179808 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	static {
		firstLaunch = true;
		// The ad helper is static, so it is created once when the class loads and every instance
		// of this screen shares it; shouldShowAds asks it with the key "none".
		adHelper = new MivorioActivity.AdHelper();
	}

	/**
	 * Passed to AdsConfig.getAppName to build the fallback share text when no track text is
	 * available; it stays -1 in the code shown.
	 */
	int appNameId;
	/**
	 * Last text given to setTrackTitle; saved as "StatusText", restored in onCreate, and compared
	 * with the no_track string when playback stops.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. onPrepareDialog(3) reads it, showTrackInfo clears
	 * it, and onSaveInstanceState stores it as "GettingTrackInfo" so a fetch in progress is known
	 * after the activity is recreated.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for dialog 3, kept so the progress dialog's cancel listener and onDestroy
	 * can cancel it.
	 */
	Cancellable pendingTask;
	/**
	 * Uri of a live stream whose metadata came back null; isNewBadHtml compares against it so that
	 * stream is not queried again. Being volatile, a write from any thread is seen by the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Chooses the playlist path: true sends load, expand and save requests to the playlist manager
	 * service, false builds the playlist in place from resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first place that sees both a playlist and a service (onServiceConnected or
	 * refreshTrackList) starts track 0 and clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it through showRefreshProgress.
	 */
	private boolean progressRequested;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when it is
	 * false.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be showing; set before showDialog(2) and
	 * cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader cacheHandle;
	/**
	 * Sound request waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1 for
	 * none. It and pendingTrackPosition are set and cleared together.
	 */
	private int pendingRequestCode;
	/**
	 * Playlist index of the track a pending sound request applies to, or -1.
	 */
	private int pendingTrackPosition;

	private PlayerType playerType;
	private Toast toast;
	private int primaryColor;
	private int secondaryColor;
	private int musicControlsBackground;
	/**
	 * True between a successful bind and onStop; onServiceDisconnected also clears it.
	 */
	private boolean serviceBound;
	/**
	 * Set when bindService is called so onStart does not bind a second time before the connection
	 * callback arrives.
	 */
	private boolean serviceBinding;
	private AudioService audioService;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuVisible;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Which visibility the blink runnable applies next to the current-time text; it flips on every
	 * tick.
	 */
	private boolean blinkVisible;
	private final Handler handler;
	private BlinkTimer blinkTask;
	private int displayRotation;

	private static boolean firstLaunch = true;
	private static MivorioActivity.AdHelper adHelper;

	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Polls the service once a second while it plays and copies its position to the seek bar and
	 * time label. It reposts itself only while isPlaying() is true, so the loop ends on its own
	 * once playback stops or pauses.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			SeekBar seekBar;
			if (audioService != null) {
				seekBar = Audio179808.this.seekBar;
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows 0:00 instead
					// of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						Audio179808.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						Audio179808.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	{
		appNameId = -1;
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Starting colours; applyThemeColors, called from onCreate, overwrites secondaryColor in
		// every case and primaryColor whenever a colour is given or a toolbar theme resolves.
		primaryColor = -536870913;
		secondaryColor = -536870913;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareMenuVisible = true;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		// On connect the activity takes the service instance from the binder, refreshes the seek
		// bar, starts blinking when playback is paused, and reconciles playlists with the service.
		// Each branch turns off auto play and resets retryCount before any playback starts.
		playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder binder) {
				Playlist newPlaylist;
				Audio179808.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio179808.this.serviceBound = true;
				Audio179808.this.updateSeekBar();
				if (Audio179808.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
				// Reconciliation: if the service already holds a non-empty playlist that isSameAs
				// ours, the activity adopts the service's instance so the list shows the service's
				// current position; if the service holds nothing or an empty list, ours is handed
				// to it.
				if (Audio179808.this.playlist != null && Audio179808.this.audioService != null) {
					newPlaylist = Audio179808.this.audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() != 0) {
						if (Audio179808.this.playlist.isSameAs(newPlaylist)) {
							Audio179808.this.playlist = newPlaylist;
							Audio179808.this.audioService.retryCount = 0;
							Audio179808.this.audioService.setAutoPlay(false);
							PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (recyclerViewAdapter != null) {
								recyclerViewAdapter.setPlaylist(newPlaylist);
							}
						}
					} else {
						Audio179808.this.audioService.setPlaylist(Audio179808.this.playlist);
						Audio179808.this.audioService.retryCount = 0;
						Audio179808.this.audioService.setAutoPlay(false);
					}
					// A refresh that was waiting for the service starts the first track now that
					// both playlist and service exist.
					if (pendingRefresh) {
						Audio179808.this.playTrack(0);
						pendingRefresh = false;
					}
				}
				// Indicators are redrawn from the stored preferences, which may differ from what
				// the service had before binding.
				Audio179808.this.updateShuffleIndicator(Audio179808.this.getShuffleMode());
				Audio179808.this.updateRepeatIndicator(Audio179808.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				Audio179808.this.serviceBound = false;
			}
		};
		// On connect it stores the cache service and asks it to requestPlay a fixed cache file
		// name; on disconnect it also drops cacheHandle.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder binder) {
				Audio179808.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio179808.this.cacheBound = true;
				Audio179808.this.audioCacheService.requestPlay("Audio179808_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				Audio179808.this.cacheBound = false;
				cacheHandle = null;
			}
		};
		// Blinks the current-time label by alternating VISIBLE and INVISIBLE; started when
		// playback is paused and stopped, with the label forced visible, when playback resumes,
		// prepares or stops.
		blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				TextView currentTimeView;
				if (Audio179808.this.currentTimeView != null) {
					currentTimeView = Audio179808.this.currentTimeView;
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible ? true : false;
				}
			}
		});
	}

	/**
	 * Builds share text from an item's title plus any album, artist and year, in that order. For
	 * example, title "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)"; a
	 * remote item then gets " " and its uri appended. With no title the uri alone is used, or an
	 * empty string. The result is passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		String text = "";
		if (audioItem != null) {
			text = audioItem.title;
			if (text != null && text.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so a title-only item gets no empty "()".
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				String itemUri = audioItem.uri;
				if (itemUri != null && itemUri.length() > 0) {
					text = audioItem.uri;
				} else {
					text = "";
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager service to LOAD the JSON playlist file, passing maxAgeMillis under
	 * the max-age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.action.LOAD",
				null, this, Audio179808_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179808_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields from an item and optional metadata and shows dialog 2. The
	 * pending fields are cleared at once on the calling thread; the dialog work is posted to the
	 * handler, which was created with the activity and so runs on its thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String lineSeparator;
					removeDialog(3);
					// TrackMetadata.empty() is compared by reference, so that object is treated
					// the same as null: only the item title is shown and the statistics section is
					// blank.
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						lineSeparator = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							// With a song title the heading becomes two lines apart, e.g. item
							// "Radio One" and song "Live Set" give "Radio One", a blank line, then
							// "Live Set".
							trackInfoTitle = audioItem.title + lineSeparator
									+ lineSeparator + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status selects the online string; then the listener counts,
						// peak, maximum and bitrate follow, one per line.
						trackInfoShoutcast = ((trackMetadata.status != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
								trackMetadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Album, artist and year are reset so values from a previously shown track do
					// not leak into this dialog.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the uri differs from lastBadHtml.
					if (isNewBadHtml(audioItem.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Shows the shuffle state on the indicator: SHUFFLE tints the current image with primaryColor,
	 * and every other mode sets the shuffle icon and tints it with the dimmer secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, then to the service's playlist, then redraws
	 * the indicator, saves the mode and shows the message if there is one. Menu callers pass null,
	 * so only button presses produce a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = false;
				if (playlist != null) {
					// After the local shuffle, a service playlist with the same order is not
					// shuffled again, so when both hold one order the lists stay in step; a
					// different order, or no local playlist, gets its own shuffle.
					needsShuffle = servicePlaylist.hasSameOrder(playlist) ? false : true;
				} else {
					needsShuffle = true;
				}
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Same preferences file that getShuffleMode and getRepeatMode read; the enum name is
		// stored so valueOf can restore it. commit writes synchronously before the toast.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Redraws the repeat indicator: ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain
	 * repeat icon, both tinted with primaryColor; OFF and any other value use the plain icon with
	 * secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service first, then to the local playlist, the indicator and
	 * the stored REPEAT_MODE preference, and shows the message only when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener handles both buttons and must switch on the button code; dismissing by back or
	 * outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing and its playlist is this activity's.
	 * Otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The caller's isPlaying is not enough on its own: the pause button also needs the service
		// to hold this activity's playlist.
		boolean showPause;
		if (isPlaying && isCurrentPlaylistPlaying()) {
			showPause = true;
		} else {
			showPause = false;
		}
		// Views are looked up once and cached; onCreate may already have filled these fields.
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
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isFileCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false. For example,
	 * with lastBadHtml "s1", uri "s2" gives true and "s1" gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean isNewBadHtml = false;
		if (uri != null && !uri.equals(lastBadHtml)) {
			isNewBadHtml = true;
		}
		return isNewBadHtml;
	}

	/**
	 * Sets a track as a system sound once storage permission is held. The pending fields are
	 * stored first so later permission callbacks know what to resume. Without permission it shows
	 * a rationale dialog or asks directly using type as the request code, and
	 * onRequestPermissionsResult finishes the work; with permission it runs now and clears the
	 * pending fields.
	 */
	private void setRingtoneWithPermission(int type, int position) {
		this.pendingRequestCode = type;
		this.pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Any button but the positive one drops
								// the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio179808.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						}, new android.content.DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Maps request type to sound type: 1 stays 1, 2 stays 2, and 3 becomes 4, the alarm
			// code that setAsSound and getSoundTypeName expect.
			switch (type) {
				case 1:
					setAsSound(position, 1);
					break;
				case 2:
					setAsSound(position, 2);
					break;
				case 3:
					setAsSound(position, 4);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackPosition = -1;
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service's position. When the service
	 * holds a list that does not match the current one, the new list must be isSameAs it, or the
	 * method returns and the service keeps its own list. The current index is carried over and the
	 * service's player state copied into the new list before it is set; with no old list the new
	 * one is set directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept only if the item there is still the service's current
					// item; otherwise the item is looked up in the new list, first as an object
					// and then by uri. For example, old index 4 while the service plays an item
					// now at 2 gives 2.
					int newIndex = oldPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reuses one Toast so a new message replaces the text of the last one instead of stacking
	 * another; empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Asks for the system write-settings right. OK opens the system screen for this package with
	 * request code 50, which onActivityResult checks before resuming the stored sound request; any
	 * other button or a cancel clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		this.pendingRequestCode = type;
		this.pendingTrackPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								manageWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
								startActivityForResult(manageWriteSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}, new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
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
	 * Sets primaryColor and secondaryColor and tints the controls. An argument of -1, which is
	 * also the int value of opaque white, means take the text colour from the toolbar theme.
	 * secondaryColor is the theme's inactive colour derived from primaryColor, or primaryColor
	 * itself when no toolbar theme resolves. The buttons, title and times get the primary colour;
	 * the shuffle and repeat indicators get the secondary one.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeStyle != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyle));
			}
		} else {
			this.primaryColor = primaryColor;
		}
		secondaryColor = this.primaryColor;
		int toolbarThemeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeStyle != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle),
					this.primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Starts SetRingtoneService for the track at trackIndex. soundType is 1 ringtone, 2
	 * notification or 4 alarm. It stops with a long toast when external storage isn't mounted,
	 * there is no playlist, the index gives no item, the item is a live stream, or a ringtone is
	 * asked on a device whose phone type is none.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		boolean mounted = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mounted = true;
		}
		if (mounted) {
			AudioItem item;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else if (!this.isNotPhoneDevice() && soundType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The item, the playlist folder and the sound type go to the service as
					// extras, and the service does the file work.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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

	/**
	 * Plays the track at trackIndex. The local current index moves first, even if nothing can be
	 * played; playback starts only when the adapter has an item at that index and a service object
	 * exists. The service gets this playlist with auto play off and retryCount reset, then a play
	 * intent carrying the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached view makes updateSeekBar treat the title as unset and fill it
			// from the service's now-playing text.
			trackTitleView = null;
			// startService alone doesn't give this activity a service reference, so the same
			// intent is also used to bind when no binding exists yet.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the Stopped
	 * check still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns the display name for sound types 1, 2 and 4 and throws IllegalArgumentException for
	 * any other value, e.g. 3. Callers pass setAsSound's soundType, which
	 * setRingtoneWithPermission has already turned from 3 into 4.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager service. An empty
	 * playlist carrying the path, stored modes and this class name is published with
	 * setCurrentPlaylist first, and the EXPAND intent then names the arrays and asks for a save
	 * afterwards. The spinner shown here is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio179808_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio179808/playlist_555919_531164_179808";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio179808_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179808_track_files);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179808_track_titles);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179808_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179808_track_types);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179808_playlist.json");
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Puts the current playlist in the list: the first call creates the adapter, later calls swap
	 * the playlist into it. Scroll position comes back from the "listIndex" preference that
	 * savePlaylistPosition writes.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio179808));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: the first track starts when the service is stopped, or
				// when it is paused on a different playlist. Playback of this playlist that is
				// paused is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF's name so a missing key still yields a valid
	 * constant; a stored name that is not a constant makes valueOf throw. The playlist and service
	 * fallbacks are used only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, under key PLAYLIST_MODE with SEQUENTIAL
	 * as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row as "listIndex", using 0 when none is fully visible (-1),
	 * plus the playlist's player state and current index. getPreferences uses this activity's own
	 * file, not the shared mode file. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Despite the name, play state is not checked: it is true whenever the service's playlist
	 * isSameAs this activity's playlist, whether playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Write-settings permission is checked at run time only from API 23; on earlier versions it
	 * counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns true when there is no TelephonyManager or the phone type is not
	 * TelephonyManager.PHONE_TYPE_NONE.
	 */
	private boolean isNotPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item isn't created yet, the request is recorded in progressRequested and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRequested = false;
		} else {
			progressRequested = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressRequested = false;
	}

	/**
	 * Looks up the seek bar again on each call, since onStop clears the field. The bar is enabled
	 * only while the service holds this playlist. When the service is prepared the bar takes the
	 * duration as its maximum, shows position and times, and starts seekUpdater if playing;
	 * unprepared, it is reset to 0.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled here only when the cached view is null, which playTrack
					// and onStop arrange, so a title set by a broadcast isn't overwritten on each
					// refresh.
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
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act: seekTo goes to the service if it holds this
						// playlist, and the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static holder before the SAVE intent, so the
	 * manager saves this playlist object to the JSON file.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.action.SAVE",
				null, this, Audio179808_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179808_playlist.json");
		Audio179808_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A background colour of -1 leaves the controls' background unchanged; the text colour is
	 * always passed on to applyThemeColors(int).
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			musicControlsBackground = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(musicControlsBackground);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Builds the long-press menu for one row. Each group id names an action and the item id
	 * carries the track index, which onContextItemSelected decodes. Track info is offered only for
	 * a real item, and ringtone, notification, alarm and share each only when their flag is set.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		AudioItem audioItem;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs a device whose phone type is not none, matching the check setAsSound
			// makes later.
			if (ringtoneEnabled && isNotPhoneDevice()) {
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indices, such as a position for a row no longer bound, are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			Analytics.logEvent("Audio", "Play", "Audio179808");
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the write-settings screen started by requestWriteSettingsPermission. Once
		// writing is allowed the stored request resumes, and it may still need storage permission
		// next; if writing is still denied the request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackPosition != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackPosition);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands this playlist to the service and plays its current
	 * index, or 0 without a playlist; pause and stop go to the service whatever playlist it holds.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.logEvent("Audio", "Play", "Audio179808");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn so the highlight
				// follows without starting playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, and the repeat button cycles
				// OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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
	 * Runs the long-press action chosen for a row: the group id picks the action and the item id
	 * is the track index. A recognised group returns true even when its checks skip the work;
	 * unknown groups, and items with id -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				// Sound groups 1 to 3 need the write-settings right first; with it they go on to
				// the storage permission check in setRingtoneWithPermission.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String trackInfoDefault;
								trackInfoDefault = buildNowPlayingText(audioItem);
								// Falls back to a listening_to text built from the app name when
								// the built share text is empty.
								if (trackInfoDefault.length() == 0) {
									trackInfoDefault = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", trackInfoDefault);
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
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is stored before showDialog(3) because onPrepareDialog for
							// that id reads pendingItem to start the fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Groups 11 and 12 download the item with auto play on and off. They use
						// the bound cache service when there is one and otherwise send a DOWNLOAD
						// intent; live streams and items that are not downloadable are skipped.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Audio", "Play", "Audio179808");
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					Analytics.logEvent("Audio", "Play", "Audio179808");
					break;
				case 15:
					playTrack(itemId);
					Analytics.logEvent("Audio", "Play", "Audio179808");
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the row is the current track of the
						// playlist the service holds; other rows do nothing.
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean needsNotify = false;
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId);
						// Restart seeks the current track to 0 and clears its stored cache
						// progress; for other rows only the cache progress is reset, and only when
						// the cache service is bound.
						if (isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							needsNotify = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							needsNotify = true;
						}
						if (needsNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Sets up the screen, then obtains a playlist by one of three paths. The music-controls stub
	 * is inflated with no new id and the buttons are wired, then saved state is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio179808_activity_title);
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) can
			// still find the root later.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsViewStub.inflate();
			if (musicControlsView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoreTrackInfo = false;
		// Keys read here match those written by onSaveInstanceState. A saved pendingItem means a
		// track info fetch was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreTrackInfo = true;
			}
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
			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoreTrackInfo = false;
		}
		pendingRefresh = false;
		// While the manager is already loading, no second request is sent; its broadcast will
		// deliver the playlist. Expandability is computed only on a fresh start, because saved
		// state already restored it.
		if (Audio179808_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179808_track_types, R.array.Audio179808_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio179808_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179808_track_types, R.array.Audio179808_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours; 0 is passed instead when the track info dialog must be
				// restored.
				long loadMaxAge = 86400000L;
				if (showingTrackInfo || restoreTrackInfo) {
					loadMaxAge = 0;
				}
				loadPlaylist(loadMaxAge);
			} else {
				// Non-expandable tracks are built straight from the four resource arrays with the
				// stored modes, and the list is filled at once without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio179808/playlist_555919_531164_179808";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio179808_track_files,
						R.array.Audio179808_track_titles, R.array.Audio179808_track_descriptions,
						R.array.Audio179808_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		}
		// The hardware volume keys control playback volume.
		int streamType = AudioManager.STREAM_MUSIC;
		setVolumeControlStream(streamType);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded at creation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Creates dialog 2, the track info view with OK, and dialog 3, an indeterminate progress
	 * dialog. As managed dialogs, showDialog reuses them until removeDialog discards them, and
	 * onPrepareDialog runs each time one is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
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
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch and forgets the item;
						// with no task running it does nothing.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu. Share becomes an action icon when shareMenuVisible is set,
	 * otherwise it is removed. The refresh item is kept in refreshMenuItem only when
	 * refreshNeeded, so the spinner methods can swap its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner request made before the menu existed.
			if (progressRequested) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so it cannot post into a destroyed activity. The
		// service reference is dropped here; unbinding already happened in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		audioService = null;
	}

	/**
	 * Handles the options menu. Share prefers the service's now-playing text when it is prepared,
	 * then the playlist's current item, then the app name. The shuffle items leave handled false,
	 * so the call also reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.share:
				String infoText = "";
				if (audioService != null && audioService.isPrepared()) {
					String currentTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title; a remote item's uri is
					// still appended.
					if (currentTitle != null && currentTitle.length() > 0
							&& !currentTitle.equals(getString(R.string.no_track))) {
						infoText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (infoText.length() > 0) {
							infoText += " ";
						}
						infoText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					infoText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (infoText.length() == 0) {
					infoText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", infoText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion so refreshTrackList can
				// restore it when the new list arrives.
				savePlaylistPosition();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio179808");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves list position and player state each time the screen leaves the foreground, the
		// last reliable point before the activity may be killed.
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog each time it is shown, and for the progress dialog starts the
	 * right fetch. Each section in dialog 2 shows its heading, divider and text only when its
	 * field is non-empty, otherwise all three are GONE.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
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
				} else {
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
						// The scroll is posted so it runs after the dialog lays out; scrolling
						// right away would act on a view with no height yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams are queried only when the uri is not lastBadHtml; a known bad
				// stream shows basic info with TrackMetadata.empty() at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingItem = audioItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata trackMetadata) {
								// A stream without readable metadata is remembered so it is not queried again.
								if (trackMetadata == null) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, trackMetadata);
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						pendingTask = fetchTask;
						fetchTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata trackMetadata) {
							showTrackInfo(audioItem, trackMetadata);
						}
					};
					// Non-stream items are read from the app's assets or as a stream. Assets are
					// opened relative to the playlist folder when it is non-empty, e.g. folder
					// "music" and uri "a.mp3" give "music/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask fetchTask = new AssetInfoTask(listener);
						pendingTask = fetchTask;
						try {
							String assetName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							fetchTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showTrackInfo(audioItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask fetchTask = new StreamInfoTask(listener);
						pendingTask = fetchTask;
						fetchTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// No pending item: the progress dialog is removed and an error toast shown, posted
				// to run after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio179808.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
	 * opens; an unknown repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int shuffleItemId = -1;
		MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
		if (playlistMode != null) {
			SubMenu shuffleSubMenu = playlistMode.getSubMenu();
			if (shuffleSubMenu != null) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				} else {
					shuffleItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from setRingtoneWithPermission. The pending fields are always
		// cleared afterward.
		switch (requestCode) {
			case 1:
				// Request codes carry only the type, so the track comes from pendingTrackPosition;
				// code 3 again maps to alarm type 4. A denied or empty result does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * For expandable playlists on return to the screen: an EXPANDED status expands again and SAVED
	 * reloads with the 24-hour value; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179808_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a fetch is pending, so onCreate can tell by its presence
		// whether to restore.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, since trackInfoScrollY is set to 0 in
		// showTrackInfo and not updated by scrolling.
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
		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service and registers the broadcast receivers. The two binding flags stop
	 * a second bindService while one is bound or pending. Each receiver is registered only when
	 * its field is null, and onStop unregisters it and clears the field, so each start and stop
	 * pair balances. The seek bar is refreshed last.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent serviceIntent;
		boolean errorBound;
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound || serviceBinding) {
			errorBound = true;
		} else {
			serviceBinding = true;
			errorBound = false;
		}
		if (!errorBound) {
			serviceIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is also what the play button sends.
			serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, receiverFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, receiverFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, receiverFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved to their file on stop unless the manager is already
		// saving.
		if (playlistExpandable && !Audio179808_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Only a completed binding is unbound; both flags are reset so the next onStart binds
		// again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart, and the spinner is
		// hidden because the menu may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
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
	 * Applies playlist manager results. LOADED and EXPANDED replace the playlist, reapply the
	 * stored modes, sync the service, refresh the list and indicators. NOT_LOADED falls back to
	 * expanding from resources. An ERROR with status ERROR_EXPANDING hides the spinner; SAVED is
	 * ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncPlayer = false;
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist reloadedPlaylist;
				// syncPlayer is worked out before playlist is replaced, so it compares the service
				// with the previous playlist: true when the service has none or was on ours.
				syncPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				reloadedPlaylist = Audio179808_PlaylistManager.getCurrentPlaylist();
				if (reloadedPlaylist != null) {
					playlist = reloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back at once, and the seek bar and blink state
					// are refreshed because the service may already be paused on it.
					savePlaylistFile();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist expandedPlaylist;
				syncPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				expandedPlaylist = Audio179808_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531164.app555919.Audio179808.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	 * Mirrors service broadcasts in the controls, but only while the service holds this activity's
	 * playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra is ignored.
					if (stateString == null) {
						return;
					}
					AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(stateString);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (state) {
						// Preparing shows the pause button, resets the position to 0:00 and stops
						// blinking so the time stays visible.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Playing calls updateSeekBar, which sets the duration and restarts the
						// once-a-second updater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
						// Stopped resets the bar and time and clears the title unless it already
						// shows the no_track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Every state change redraws the rows so each row's playing state matches the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
					String titleText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes no_track. A real text that arrives while
					// stopped and a title is showing becomes empty, keeping the cleared title from
					// the Stopped case.
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						titleText = "";
					}
					setTrackTitle(titleText);
				} else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
	 * Brings cache records in line with the playlist and playback state on a background thread,
	 * and returns whether it changed any. Each loop checks isCancelled, so onStop's cancel ends it
	 * early. onPostExecute redraws the list only for a true result on a task not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio179808 owner;

		@Override
		protected final Object doInBackground(Object[] array) {
			boolean result = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheDownloads = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playlistIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another playlist, AudioItem.empty() is the item rows
					// are matched against.
					if (playlistIsCurrent) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
								// A saved record is marked unsaved unless caching is on and its
								// file exists. For example, saved with caching off becomes
								// unsaved; saved, caching on and file present stays saved.
								if (cacheItem.saved && !(cacheDownloads && owner.isFileCached(itemUri))) {
									owner.audioCacheService.setSaved(itemUri, false);
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued records are downloaded when auto download is on. PLAYING
								// or STREAMING records that are not the current item of this
								// playlist are set to STOPPED.
								if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistIsCurrent || !isCurrentItem)) {
									owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistIsCurrent && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service only the saved-flag pass runs.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (owner.audioCacheService.contains(itemUri) && owner.audioCacheService.getItem(itemUri).saved
									&& !(cacheDownloads && owner.isFileCached(itemUri))) {
								owner.audioCacheService.setSaved(itemUri, false);
								result = true;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object updateResult) {
			RecyclerView.Adapter adapter;
			Boolean updated = (Boolean) updateResult;
			if (!isCancelled() && updated && owner.recyclerView != null) {
				adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Forwards fetched metadata to showTrackInfo. onMetadataError stores the given result in
	 * lastBadHtml for status -3 or -1 and ignores other statuses.
	 */
	static final class Audio179808$16 implements TrackInfoListener {
		final Audio179808 audio;
		final /*synthetic*/ AudioItem item;

		Audio179808$16(Audio179808 A, AudioItem AI) {
			this.audio = A;
			this.item = AI;
		}

		@Override
		public final void onTrackInfo(TrackMetadata track) {
			audio.showTrackInfo(item, track);
		}

		public final void onMetadataError(String result, int status) {
			switch (status) {
			case -3:
			case -1:
				audio.lastBadHtml = result;
				break;
			}
		}
	}

	/**
	 * Shows the track info dialog from media metadata: artist, album and year come from the
	 * metadata, or are empty when it is null, and the statistics section is cleared.
	 */
	static final class Audio179808$17 implements TrackInfoListener {
		final Audio179808 audio;
		final /*synthetic*/ AudioItem item;

		Audio179808$17(Audio179808 A, AudioItem AI) {
			this.audio = A;
			this.item = AI;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata) {
			audio.removeDialog(3);
			audio.trackInfoTitle = this.item.title;
			if (metadata != null) {
				audio.trackInfoArtist = metadata.artist;
				audio.trackInfoAlbum = metadata.album;
				audio.trackInfoYear = metadata.year;
			}
			else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = this.item.description;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}

	}

	/**
	 * Shows the track info dialog with only the item's title and description, replacing the
	 * progress dialog.
	 */
	static final class Audio179808$18 implements Runnable {
		final Audio179808 audio;
		final /*synthetic*/ AudioItem item;

		Audio179808$18(Audio179808 A, AudioItem AI) {
			this.audio = A;
			this.item = AI;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.trackInfoTitle = this.item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = this.item.description;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes the progress dialog and shows a long toast that track info could not be fetched.
	 */
	static final class Audio179808$19 implements Runnable {
		final Audio179808 audio;

		Audio179808$19(Audio179808 A) {
			this.audio = A;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
	        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
