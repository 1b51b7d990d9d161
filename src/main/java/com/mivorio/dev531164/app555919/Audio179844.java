/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, skip, seek, shuffle and repeat commands to a bound
 * AudioService as action intents. Loading, expanding and saving the playlist run in
 * Audio179844_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver, which updates
 * the title, seek bar, play/pause buttons and blinking current-time text. Shuffle and repeat modes
 * are stored in SharedPreferences and copied onto both the local playlist and the service's
 * playlist. onStart binds the service and registers the receivers, onStop undoes both, and every
 * service call is guarded by a null check on audioService.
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

public class Audio179844 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE. savePosition and
	 * refreshList use getPreferences instead, which is a separate file private to this activity.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app555919.AudioActivity";
	/**
	 * Set as the path of every PlaylistExpander built here, both in onCreate and in
	 * expandPlaylist.
	 */
	private static final String STORAGE_KEY = "Audio179844/playlist_555919_531164_179844";
	/**
	 * File name sent to the playlist manager for LOAD and SAVE, and for EXPAND when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	private static final String SAVED_PLAYLIST_FILE = "Audio179844_playlist.json";
	/**
	 * Passed to cacheService.requestPlay as soon as the cache service connects.
	 */
	private static final String AUDIO_CACHE_FILE = "Audio179844_cache.dat";
	/**
	 * Context-menu group ids. Each menu item's group is the action and its item id is the playlist
	 * position; onContextItemSelected switches on the group. onCreateItemContextMenu adds groups 1
	 * to 4 and 6, and onContextItemSelected also handles the other ids.
	 */
	private static final int RINGTONE_ITEMS = 1;
	private static final int NOTIFICATION_ITEMS = 2;
	private static final int ALARM_ITEMS = 3;
	private static final int SHARE_ITEMS = 4;
	private static final int TRACK_INFO_ITEMS = 6;
	private static final int DOWNLOAD_PLAY_ITEMS = 11;
	private static final int DOWNLOAD_ONLY_ITEMS = 12;
	private static final int CANCEL_DOWNLOAD_ITEMS = 13;
	private static final int PLAY_ITEMS = 14;
	private static final int PLAYLIST_ITEMS = 15;
	private static final int PAUSE_ITEMS = 16;
	private static final int STOP_ITEMS = 17;
	private static final int REPLAY_ITEMS = 18;
	private static final int DELETE_ITEMS = 19;
	/**
	 * Permission request codes. Each code selects the RingtoneManager type that setTrackAsSound
	 * receives once storage access is granted. The same value is kept in pendingPermissionRequest
	 * while the user visits the write-settings screen.
	 */
	private static final int REQUEST_STORAGE_RINGTONE = 1;
	private static final int REQUEST_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstRun = true;
	/**
	 * Shared by all instances of this activity; shouldShowAds consults it.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameId = -1;
	/**
	 * Request code and playlist position of a sound-setting action that is waiting for permission;
	 * -1 means none is pending. Both survive the trip through the settings screen and the
	 * permission prompt. Every path that ends the flow resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private MenuItem refreshMenuItem;
	private int backgroundColor;
	/**
	 * Tint for active controls. onCreate calls applyThemeColors(-1), which replaces this value
	 * whenever the toolbar theme attribute resolves.
	 */
	private int defaultTint = -536870913;
	/**
	 * Tint for inactive indicators. applyThemeColors sets it to defaultTint, or to the toolbar
	 * theme's inactive variant of defaultTint.
	 */
	private int themeTint = -536870913;
	private Playlist playlist;

	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set when the
	 * connection arrives. onStart binds only when both are false, so repeated starts never bind
	 * twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set when a spinner is requested before the refresh menu item exists. onCreateOptionsMenu
	 * shows the spinner once it finds the item. The flag is kept in the instance state.
	 */
	private boolean progressPending;
	/**
	 * When true, the next refreshList or service connection starts playback from track 0, then
	 * clears the flag.
	 */
	private boolean reloadPending;
	/**
	 * Decides whether the options menu keeps the refresh item. It follows playlistExpandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Decides whether the playlist is loaded and expanded by the manager or built directly from
	 * resource arrays. It also decides whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean instanceRetained;
	/**
	 * These flags gate which context-menu entries appear and which selections are acted on. The
	 * ringtone entry additionally requires canSetRingtone.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blinker tick. The tick shows the current-time text when the flag is true
	 * and hides it when false, so the text flashes.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text put in the title view. It is kept for the instance state and is compared with the
	 * no-track string when playback stops.
	 */
	private String statusText;
	/**
	 * Created with the activity, so runnables posted here run on that thread. Task callbacks use
	 * it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * State of the track-info dialog, kept in fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can carry it across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown, and
	 * onPrepareDialog reads it to start the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancellable infoTask;

	/**
	 * Written by onLoadError for statuses -3 and -1. isNewTrackInfoUrl treats a uri equal to this
	 * value as not worth fetching. It is kept in the instance state and declared volatile so that
	 * writes are visible across threads.
	 */
	volatile String lastBadHtml;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private Toast toast = null;
	private int displayRotation = -1;
	/**
	 * Each tick flips currentTimeView between visible and invisible according to blinkVisible.
	 * BlinkTimer decides how often the tick runs.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistLoader downloadTask;
	private MetadataRefreshTask metadataRefreshTask;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Builds share text from the title, then a parenthesised, comma-joined list of whichever of
	 * album, artist and year are non-empty, then the uri for remote items. Example: title "Song",
	 * empty album, artist "Band" and year "1999" give "Song (Band, 1999)". Without a title only
	 * the uri is used. Even for a null item, the empty text still goes through
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = title;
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
				// For remote items the uri is appended after a space, so the shared text carries
				// the stream address.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}

		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager service to load SAVED_PLAYLIST_FILE, with maxAge in milliseconds.
	 * onCreate passes 0 when a track-info fetch or dialog was open and ONE_DAY_MILLISECS
	 * otherwise; onRestart always passes one day. The answer arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.action.LOAD", null,
				this, Audio179844_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) maxAge);
		startService(intent);
	}

	/**
	 * Callback target for the info tasks. It clears the task and pending track at once, then on
	 * the handler's thread removes the progress dialog, fills the info fields and shows
	 * DIALOG_TRACK_INFO. Posting keeps the dialog work on the activity's thread, whichever thread
	 * delivers the callback.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					// Null metadata, or the shared empty instance compared by identity, means no
					// stream data. Only the item title is used, and the stream section is blanked
					// so onPrepareDialog hides it.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty song title goes under the item title, separated by a blank
						// line.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 selects the offline string and any other value the online
						// one. Listener counts, peak, maximum and bitrate follow, one per line.
						trackInfoShoutcast = ((metadata.status != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are always empty on this path, so their rows are
					// hidden, and the description scroll restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The analytics label records whether the uri differed from lastBadHtml.
					if (isNewTrackInfoUrl(item.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityTitle() {
		return "Audio";
	}

	/**
	 * Stores the text, then writes it to the title view, which is looked up lazily. onStop and
	 * playTrack null the cached view, so the next call finds it again.
	 */
	private void setStatusText(String trackName) {
		statusText = trackName;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackName);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
	 */
	private String soundTypeName(int rt) {
		String rtn;
		switch (rt) {
		case RingtoneManager.TYPE_RINGTONE:
			rtn = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			rtn = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			rtn = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + rt);
		}
		return rtn;
	}

	/**
	 * Hands the track, its playlist folder and the sound type to SetRingtoneService. It first
	 * checks that external storage is mounted, a playlist exists, the index is valid and the track
	 * is not a live stream. Each failed check shows a long toast instead. The service reports back
	 * through the broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setTrackAsSound(int index, int rt) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, soundTypeName(rt)),
								Toast.LENGTH_LONG
						).show();
					} else if (canSetRingtone() || rt != RingtoneManager.TYPE_RINGTONE){
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", rt);
						startService(intent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeName(rt)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Builds the long-press menu for one row. Every entry gets the row position as its item id and
	 * the action as its group, which is how onContextItemSelected recovers both. A null item at a
	 * valid index still gets the generic header and the flag-gated entries, but no track-info
	 * entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_ITEMS, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && canSetRingtone()) {
				menu.add(RINGTONE_ITEMS, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_ITEMS, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_ITEMS, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_ITEMS, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the playlist position. An id of -1 or an
	 * unknown group goes to the superclass. For every known group, handled stays true even when a
	 * guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case TRACK_INFO_ITEMS:
					if (playlist != null) {
						AudioItem entry = playlist.getItem(position);
						if (entry != null) {
							entry.type.isLiveStream();
							// Must be stored before showDialog, because onPrepareDialog reads
							// pendingTrack to choose and start the fetch.
							pendingTrack = entry;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// On API 23 and above, each sound type first needs the write-settings permission.
				// When it is missing, the settings screen is requested and the flow resumes in
				// onActivityResult; otherwise the storage permission is checked next.
				case RINGTONE_ITEMS:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(REQUEST_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, position);
						}
					}
					break;
				case NOTIFICATION_ITEMS:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(REQUEST_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION, position);
						}
					}
					break;

				case ALARM_ITEMS:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(REQUEST_STORAGE_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_ALARM, position);
						}
					}
					break;

				// Builds a text/plain send intent. startActivity runs only when the intent was
				// built, so the error paths end at their toast.
				case SHARE_ITEMS:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String message = buildNowPlayingText(trackItem);
								// Falls back to the app name when the built text is empty.
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AdsConfig.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								).show();
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
							).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Starting a row from the play group and from the playlist group do the same
				// thing.
				case PLAY_ITEMS:
					playTrack(position);
					Analytics.logEvent("Audio", "Play", "Audio179844");
					break;
				case PLAYLIST_ITEMS:
					playTrack(position);
					Analytics.logEvent("Audio", "Play", "Audio179844");
					break;

				// Pause, stop and replay act only when the service holds a playlist isSameAs this
				// one and the row is its current track. Retry count and autoplay are reset before
				// the command goes out.
				case PAUSE_ITEMS:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case STOP_ITEMS:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// For the current track, the service seeks to 0 and the cached progress is zeroed.
				// For any other row, only the cached progress is zeroed, and only when the cache
				// service is bound. The list is redrawn only when one of these happened.
				case REPLAY_ITEMS:
					if (audioService != null && playlist != null) {
						boolean refreshNeeded = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							refreshNeeded = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							refreshNeeded = true;
						}
						if (refreshNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Uses the bound cache service directly when available; otherwise it sends a
				// DELETE intent carrying the uri to AudioCacheService.
				case DELETE_ITEMS:
					if (playlist != null) {
						AudioItem entry = playlist.getItem(position);
						if (entry != null) {
							if (cacheService != null) {
								cacheService.deleteItem(entry.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class
								);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", entry.uri);
								startService(intent);
							}
						}
					}
					break;

				// Only downloadable, non-live entries are fetched. The last download argument and
				// the AUTOPLAY extra are true here and false in the download-only group below.
				case DOWNLOAD_PLAY_ITEMS:
					if (playlist != null) {
						AudioItem entry = playlist.getItem(position);
						if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(entry.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class
								);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", entry.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Audio", "Play", "Audio179844");
						}
					}
					break;

				case DOWNLOAD_ONLY_ITEMS:
					if (playlist != null) {
						AudioItem entry = playlist.getItem(position);
						if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(entry.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class
								);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", entry.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; unlike delete and download, there is
				// no intent fallback.
				case CANCEL_DOWNLOAD_ITEMS:
					if (playlist != null && cacheService != null) {
						AudioItem entry = playlist.getItem(position);
						if (entry != null) {
							cacheService.cancelDownload(entry.uri);
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Routes the transport and indicator buttons. Play hands the local playlist to the service and
	 * starts its current index, or 0 when there is no playlist. Prev and next go to the service
	 * only when it holds this playlist; otherwise they just move the local current index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Player type 0 is sent explicitly, the same value onStart uses when binding.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass()
					);
					intent.putExtra(
							"com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0
					);
					intent.putExtra(
							"com.mivorio.dev531164.app555919.extra.PLAYER_TYPE",
							0
					);
					startService(intent);
					Analytics.logEvent("Audio", "Play", "Audio179844");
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
				// When the service is not holding this playlist, prev and next only move the
				// highlighted row and start nothing.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
				}
			} else {
				if (id == R.id.next) {
					if (isCurrentPlaylistPlaying()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
							).show();
						}
					}
				} else if (id == R.id.indicator_shuffle) {
					// The toggle reads the stored mode rather than the playlist field, so it
					// follows the last saved choice.
					Playlist.ShuffleMode currentMode = loadShuffleMode();
					if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(
								Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on)
						);
					} else {
						setPlaylistMode(
								Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off)
						);
					}
				} else if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
					// starting from the stored mode each time.
					Playlist.RepeatMode currentMode = loadRepeatMode();
					switch (currentMode) {
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off)
						);
						break;

					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
						);
						break;

					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
						);
						break;
					}
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds a playlist isSameAs the local one. It does not look
	 * at the playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Finds the seek bar again. When the service holds this playlist, it enables the bar and
	 * copies max, progress and both time labels from the service, showing 0:00 for any -1 value.
	 * It also installs a fresh listener, so user drags seek the service and update the
	 * current-time label. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setStatusText(audioService.getNowPlayingText());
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
					// While playing, progressUpdater takes over the one-second refresh from here.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user are forwarded, so the setProgress calls from the
				// updater do not cause seeks.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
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
	 * Copies the service position to the bar and label, then reposts itself one second later for
	 * as long as the service reports playing. It stops when playback stops or when onStop nulls
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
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
	 * Needs currentTimeView, which exists only after setCurrentTimeText or applyThemeColors has
	 * run. The text is made visible when the timer starts.
	 */
	private void startBlinker() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinker() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * SHUFFLE tints the button with the active color. SEQUENTIAL, and anything else, restores the
	 * icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is absent.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode rtn = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			rtn = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Reached only if getSharedPreferences returned null. valueOf either returns a constant or
		// throws IllegalArgumentException for a stored name that is not one.
		if (rtn == null) {
			if (playlist != null) {
				rtn = playlist.shuffleMode;
			} else if (audioService != null) {
				rtn = audioService.getShuffleMode();
			} else {
				rtn = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return rtn;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * SHUFFLE is chosen. The mode is then stored with a synchronous commit, and the message is
	 * toasted if non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is reshuffled only when there is no local playlist or its order
				// differs from the local one, which avoids a second shuffle when the two already
				// share an order.
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The stored value is what loadShuffleMode, the indicator and the options menu read next
		// time.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active
	 * tint, while OFF and any other value use the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

				repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary)
				);
				repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same scheme as loadShuffleMode, using REPEAT_MODE with a default of OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode rtn = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			rtn = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (rtn == null) {
			if (playlist != null) {
				rtn = playlist.repeatMode;
			} else if (audioService != null) {
				rtn = audioService.getRepeatMode();
			} else {
				rtn = Playlist.RepeatMode.OFF;
			}
		}
		return rtn;
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and stores
	 * REPEAT_MODE. Options-menu callers pass a null message, so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the player state and
	 * current track, in the activity's own preferences. refreshList scrolls back to listIndex. It
	 * is called before a manual refresh.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Both buttons share one listener, which tells them apart by its which argument. Back or a tap
	 * outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen rather than queuing
	 * behind it.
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
	 * Puts an indeterminate spinner in the refresh item. If the menu is not built yet, it sets
	 * progressPending so onCreateOptionsMenu can show the spinner later.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * Creates the adapter on first use, or gives the current playlist to the existing one. It then
	 * scrolls to the listIndex saved by savePosition, defaulting to 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio179844
						)
				);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				int listIndex = sharedPref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending reload restarts at track 0 only when the service is stopped, or paused on
			// a different playlist. Playing anything, or pausing on this list, is left alone.
			if (reloadPending && playlist != null && audioService != null) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				reloadPending = false;
			}
		}
	}

	/**
	 * Lines up a newly loaded playlist with the service before handing it over. When the service
	 * holds no playlist, the new one is handed over directly. When the service's playlist neither
	 * matches the old local list nor isSameAs the new one, the method returns and changes nothing.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.prepare();
				// If the service's playlist matches the old local list, index repair is skipped
				// and only the state copy and handover below run.
				if (!playing.matches(playlist)) {
					if (!playing.isSameAs(newPlaylist)) {
						return;
					}
					int index = playing.getCurrentIndex();
					// The service playlist's index is kept only if the item there is the one the
					// service reports as current. Otherwise that item is searched in the new list,
					// first as an item and then by uri. For example, if a reload moved the playing
					// track from row 3 to row 5, the search returns 5. A miss leaves the new
					// list's index unchanged.
					if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service state is copied onto the new list before the list is handed to the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty url, and an existing file at the path the
	 * service gives for that url.
	 */
	private boolean isCachedFileAvailable(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list and restores the dialog and
	 * status state. An expandable playlist is then loaded asynchronously, while a fixed one is
	 * built from resource arrays at once. If the manager is already busy, only the flags and
	 * spinner are restored. Finally the volume keys are tied to the music stream, the banner
	 * loads, and theme tints are applied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio179844_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean playlistInfo = false;
		// Restores the dialog and status state. playlistInfo is true when either a fetch or the
		// info dialog was in progress, and it makes the load below use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			playlistInfo = pendingTrack != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		reloadPending = false;
		// Loading is requested only when the manager is idle, so recreating the activity during a
		// load does not start a second one.
		if (!Audio179844_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
							this,
							R.array.Audio179844_track_types,
							R.array.Audio179844_track_files
			);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: after rotation with the info dialog open, the saved file is requested
				// with maxAge 0; a normal start asks for 86,400,000 ms.
				requestPlaylistLoad(showingTrackInfo || playlistInfo ? 0L : ONE_DAY_MILLISECS);
			} else {
				// A playlist that is not expandable is built here from the four resource arrays
				// with the stored modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = STORAGE_KEY;
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(
						this,
						R.array.Audio179844_track_files,
						R.array.Audio179844_track_titles,
						R.array.Audio179844_track_descriptions,
						R.array.Audio179844_track_types
				);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// A load is already running, and its result will arrive as a broadcast. The flags are
			// recomputed only on a fresh start, because a recreated activity has already read them
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio179844_track_types,
						R.array.Audio179844_track_files
				);
				refreshNeeded = playlistExpandable;
			}
			if (Audio179844_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to read the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Drops the share or refresh entries that do not apply. The share icon is forced onto the
	 * action bar when sharing is visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only when a refresh applies, so the spinner has a host. A
		// spinner requested before the menu existed is shown now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Builds the two managed dialogs once; onPrepareDialog refills them on every showDialog. OK or
	 * cancel on the info dialog clears showingTrackInfo, so the prepare step and the saved state
	 * stop treating it as open. Cancelling the progress dialog cancels the fetch and removes the
	 * dialog only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									showingTrackInfo = false;
								}
							}
					)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}
					)
					.create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dlg;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog, sets the title (or a no-title string) and shows artist, album, year,
	 * stream data and description, each with its heading and divider, only when its text is
	 * non-empty. For the progress dialog, this step is where the fetch for pendingTrack actually
	 * starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading;
				View line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the new text has been laid out. It
						// restores the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the fetch by track kind. A live stream uses MetadataFetchTask, unless its
			// uri equals lastBadHtml, in which case empty metadata is shown at once. An asset
			// reads tags through AssetInfoTask on an opened file descriptor. Any other track uses
			// StreamInfoTask. The task callbacks all lead to showTrackInfo.
			final AudioItem item = this.pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfoUrl(item.uri)) {
						this.pendingTrack = item;
						TrackInfoListener callbacks = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata result) {
								showTrackInfo(item, result);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callbacks);
						infoTask = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingTrack = item;
					TrackInfoListener callbacks = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata result) {
							showTrackInfo(item, result);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callbacks);
						infoTask = task;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							final AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							this.pendingTrack = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										}
								);
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callbacks);
						infoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending track, nothing is fetched and the dialog is removed through a
				// posted message.
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
					);
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Binds to AudioService unless it is already bound or binding, sending the START action with
	 * player type 0. It then registers the three receivers if they are not registered, and syncs
	 * the seek bar with whatever the service is doing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev531164.app555919.audio.action.START",
					null, this, AudioService.class
			);
			intent.putExtra(
					"com.mivorio.dev531164.app555919.extra.PLAYER_TYPE",
					0
			);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Registration happens once per start. onStop unregisters the receivers and nulls the
		// fields, so broadcasts sent while the activity is stopped are not received.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * When the activity returns from the background with an expandable playlist, an EXPANDED
	 * status triggers a new expansion and a SAVED status reloads the file with a one-day max age.
	 * Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179844_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It then cancels the metadata
	 * refresh, unbinds the service, unregisters every receiver and clears the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio179844_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (metadataRefreshTask != null) {
			metadataRefreshTask.cancel(true);
			metadataRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Dropping the cached views also ends progressUpdater, which reschedules only while
		// seekBar is non-null. The views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
	}

	/**
	 * Cancels any running info fetch and drops the pending track and the service reference, then
	 * stops the blinker.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		stopBlinker();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves every field that onCreate restores. A pending track is stored only when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise no offset is stored, and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * A background of -1 leaves the music-controls background unchanged. The text color then
	 * becomes the control tint.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * With -1, the tint comes from the toolbar theme's text color; any other value is used
	 * directly. Buttons, title and times use defaultTint, while the shuffle and repeat indicators
	 * use themeTint. If the theme attribute does not resolve, defaultTint keeps its previous
	 * value.
	 */
	private void applyThemeColors(int tintColor) {
		ImageView imageView;
		TextView textView;
		if (tintColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				defaultTint = ThemeUtils.getTextColor(toolbarTheme);
			}
		} else {
			defaultTint = tintColor;
		}
		// themeTint starts equal to defaultTint and becomes the theme's inactive variant of it
		// when the toolbar theme resolves.
		themeTint = defaultTint;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			themeTint = ThemeUtils.getInactiveColor(toolbarTheme, defaultTint);
		}
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subItem;
		subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				int mode = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subItem = subMenu.findItem(mode);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int mode;
				switch (repeatMode) {
				case ALL_TRACKS:
					mode = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					mode = R.id.repeat_mode_single;
					break;

				case OFF:
				default:
					mode = R.id.repeat_mode_off;
					break;
				}
				subItem = subMenu.findItem(mode);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share prefers the service's text when it has a prepared track: it skips the no-track
	 * placeholder and appends the uri for remote items. Otherwise it builds text from the local
	 * current item. With neither, it uses the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.share:
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null
						&& trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;

		// The scroll position is saved first, so refreshList can return to it when the expanded
		// playlist arrives.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh", "Audio179844");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		// This item always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
			).show();
			handled = true;
			break;

		// The shuffle choices leave handled false, so the superclass also receives them. The
		// repeat choices count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the manager to expand the track resource arrays and save the result, then shows the
	 * spinner. The spinner stays until PLAYLIST_EXPANDED arrives, an ERROR broadcast reports
	 * ERROR_EXPANDING, or onStop clears it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio179844_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = STORAGE_KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		// The playlist reaches the manager through its static setter rather than through the
		// intent. It carries the stored shuffle and repeat modes.
		Audio179844_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio179844_track_files);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio179844_track_titles);
		intent.putExtra(
				"com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179844_track_descriptions
		);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio179844_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgressIndicator();
	}

	/**
	 * Gives the current local playlist to the manager through its static slot, then asks it to
	 * write SAVED_PLAYLIST_FILE.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.action.SAVE", null,
				this, Audio179844_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
		Audio179844_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the local current index. If the adapter has an item at that position and the service
	 * is bound, it hands the playlist to the service and starts that index with autoplay off. When
	 * the connection is not up, the same intent is used to bind; otherwise the seek bar is synced
	 * now.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so that the next status update looks the title view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Pause is shown and play hidden only when isPlaying is true and the service holds this
	 * playlist; otherwise it is the reverse.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean buttonsVisible = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (buttonsVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (buttonsVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before API 23, write-settings access is granted at install time, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean rtn;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rtn = Settings.System.canWrite(this);
		} else {
			rtn = true;
		}
		return rtn;
	}

	/**
	 * Records the pending action, then asks the user to open the system write-settings screen for
	 * this package. OK launches the screen with REQUEST_WRITE_SETTINGS, and the flow continues in
	 * onActivityResult. Cancel or dismissal clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
							startActivityForResult(i, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * Records the pending action. If storage permission is already granted, it sets the sound at
	 * once and clears the pending fields. Otherwise it requests WRITE_EXTERNAL_STORAGE with
	 * requestCode, and the grant arrives in onRequestPermissionsResult, which takes the position
	 * from pendingPermissionTrack.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a confirm dialog comes first. Its OK button
			// uses pendingPermissionRequest as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio179844.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest
									);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		} else {
			switch (requestCode) {
			case REQUEST_STORAGE_RINGTONE:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_STORAGE_NOTIFICATION:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_STORAGE_ALARM:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * On a grant, sets the sound for pendingPermissionTrack with the type chosen by the request
	 * code. A denial or an empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_STORAGE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_STORAGE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_STORAGE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending fields are cleared in every case, including codes handed to the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * After the write-settings screen, the permission is checked again with canWriteSettings
	 * rather than taken from resultCode. If it is granted and a request is pending, the flow moves
	 * on to the storage check; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * False only when the telephony service reports PHONE_TYPE_NONE. A missing TelephonyManager
	 * counts as allowed.
	 */
	private boolean canSetRingtone() {
		boolean rtn = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			rtn = false;
		}
		return rtn;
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
	 * The view is looked up lazily. The view found here is also the one the blinker and
	 * startBlinker toggle.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * False for null, or when the uri equals lastBadHtml. In that case onPrepareDialog skips the
	 * network fetch for a live stream and shows empty metadata.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Audio", "Play", "Audio179844");
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Acts only while the service holds a playlist isSameAs this one. Broadcasts about any other
	 * playlist leave this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name is ignored.
					if (stateName == null) {
						return;
					}
					AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					// Preparing and Playing start the blinker and Paused stops it. Stopped resets
					// the clock to 0:00 and starts the blinker again. After any parsed state, the
					// list is redrawn so the rows follow.
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startBlinker();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						stopBlinker();
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinker();
						// On stop, the title is cleared unless it already shows the no-track
						// string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;

					default:
						break;
					}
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
					// An empty text becomes the no-track string. While the service is stopped, a
					// real text is blanked instead, unless the current title is the no-track
					// string, in which case the new text is shown.
					String trackName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					if (trackName == null || trackName.length() == 0) {
						trackName = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						trackName = "";
					}
					setStatusText(trackName);
				} else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * On connection, stores the service and syncs the seek bar, then reconciles playlists. A
	 * service with no tracks gets the local playlist. If the service's playlist isSameAs the local
	 * one, it replaces the local one, so both refer to one object. A different, non-empty service
	 * playlist is left alone. Finally the indicators are redrawn from the stored modes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef points at the
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				stopBlinker();
			}
			// A pending reload is honoured here as well as in refreshList, whichever runs first
			// with the service present.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service and asks it to play AUDIO_CACHE_FILE on connection. Disconnection
	 * clears the bound flag and the download task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestPlay(AUDIO_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			downloadTask = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * 24 × 60 × 60 × 1000 ms. Used as the max age for ordinary loads of the saved playlist.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;


	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * playlist with the stored modes, sync it with the service, and redraw the list and
	 * indicators. LOADED also saves the list back and syncs the seek bar, while EXPANDED hides the
	 * spinner. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// True when the service is bound and has either no playlist or one isSameAs the
				// old local list. It is computed before playlist is replaced, so a service holding
				// some other list is not given this one here.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio179844_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							stopBlinker();
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is expanded from the resource arrays,
				// which also saves it.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio179844_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideProgressIndicator();
			} else if (!"com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev531164.app555919.Audio179844.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status matters; it ends the spinner started by
				// expandPlaylist.
				String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and the player, then returns
	 * whether anything changed so onPostExecute can redraw. The audio field has to be set before
	 * execute, because it is dereferenced without a check. doInBackground reads the activity's
	 * fields from a worker thread.
	 */
	final class MetadataRefreshTask extends AsyncTask {
		Audio179844 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged = false;
			if (audio.playlist != null && audio.cacheService != null) {
				// A saved mark is removed unless the cache setting is on and the file exists. With
				// auto-download on, queued downloadable, non-live entries are downloaded. PLAYING
				// or STREAMING marks on any entry other than the playing one are reset to STOPPED.
				final boolean removeUnsaved = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					final boolean matchedPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					// When the service holds another playlist, entries are compared against
					// AudioItem.empty() as the playing item.
					final AudioItem playingItem = matchedPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					final int size = audio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem entry = audio.playlist.getItem(i);
						if (entry != null) {
							String url = entry.uri;
							boolean playingEntry = entry.matches(playingItem);
							if (audio.cacheService.contains(url)) {
								CacheItem item = audio.cacheService.getItem(url);
								if (item.saved && !(removeUnsaved && audio.isCachedFileAvailable(url))) {
									audio.cacheService.setSaved(url, false);
									playlistChanged = true;
								}
								CacheItem.CacheState status = item.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (entry.isDownloadable() && !entry.type.isLiveStream()) {
										audio.cacheService.download(entry.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!matchedPlaylist || !playingEntry)) {
									audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							// The playing entry's status is rewritten on every pass, so
							// playlistChanged is true whenever that entry is playing or paused.
							if (matchedPlaylist && playingEntry) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										audio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the saved marks are reconciled.
					final int size = audio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audio.cacheService.contains(url) && audio.cacheService.getItem(url).saved
									&& !(removeUnsaved && audio.isCachedFileAvailable(url))) {
								audio.cacheService.setSaved(url, false);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				if (audio.playlist != null) {
					AudioCacheService service = audio.cacheService;
				}
				playlistChanged = false;
			}
			return new Boolean(playlistChanged);
		}

		/**
		 * Redraws the list only when the pass changed something and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean) result;
			if (!isCancelled()) {
				if (playlistChanged) {
					if (audio.recyclerView != null) {
						RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

    /**
     * Info listener that forwards results to showTrackInfo and records load failures for
     * isNewTrackInfoUrl.
     */
    final class Audio179844$16 implements TrackInfoListener {
    	final Audio179844 outer;
    	final AudioItem item;

    	Audio179844$16(Audio179844 _outer, final AudioItem _item) {
    		outer = _outer;
    		item = _item;
    	}
    	@Override
    	public void onTrackInfo(TrackMetadata metadata) {
    		outer.showTrackInfo(item, metadata);
    	}

    	/**
    	 * Only statuses -3 and -1 store the body in lastBadHtml; other statuses are ignored.
    	 */
    	public void onLoadError(String badBody, int httpStatus) {
    		switch(httpStatus) {
    		case -3:
    		case -1:
    			// Keep the body that could not be used.
    			outer.lastBadHtml = badBody;
    			break;
    		default:
    			break;
    		}
    	}
    }

    /**
     * Listener for media-tag results. It fills title, artist, album and year, using blanks when
     * the metadata is null, and clears the stream section. It shows the dialog directly, without
     * posting through the handler.
     */
    final class Audio179844$17 implements TrackInfoListener {
    	final Audio179844 outer;
    	final AudioItem item;

    	Audio179844$17(Audio179844 _outer, final AudioItem _item) {
    		outer = _outer;
    		item = _item;
    	}
    	@Override
    	public void onTrackInfo(TrackMetadata metaData) {
    		// Dismiss the progress dialog and show the track metadata.
    		outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		outer.trackInfoTitle = item.title;
    		if(metaData != null) {
    			outer.trackInfoArtist = metaData.artist;
    			outer.trackInfoAlbum = metaData.album;
    			outer.trackInfoYear = metaData.year;
    		}
    		else {
    			outer.trackInfoArtist = "";
    			outer.trackInfoAlbum = "";
    			outer.trackInfoYear = "";
    		}
    		outer.trackInfoShoutcast = "";
    		outer.trackInfoDescription = item.description;
    		outer.showingTrackInfo = true;
    		outer.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Fallback used when an asset descriptor yields no tags: only the title and description are
     * shown.
     */
    final class Audio179844$18 implements Runnable {
    	final Audio179844 outer;
    	final AudioItem item;

    	Audio179844$18(Audio179844 _outer, final AudioItem _item) {
    		outer = _outer;
    		item = _item;
    	}
    	@Override
    	public void run() {
    		// Dismiss the progress dialog and show track info with empty fields.
    		outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		outer.trackInfoTitle = item.title;
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    		outer.trackInfoShoutcast = "";
    		outer.trackInfoDescription = item.description;
    		outer.showingTrackInfo = true;
    		outer.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Used when no track info can be obtained at all.
     */
    final class Audio179844$19 implements Runnable {
    	final Audio179844 outer;

    	Audio179844$19(Audio179844 _outer) {
    		outer = _outer;
    	}
    	@Override
    	public void run() {
    		// Dismiss the progress dialog and show a toast message
    		// "unable to get track info".
    		outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    		toast.show();
    	}
    }
}
