/*
 * Runs a playlist screen for one fixed set of audio tracks: it lists them in a RecyclerView, binds
 * to AudioService for playback, drives the service with intents, and mirrors its state through
 * broadcast receivers registered in onStart and removed in onStop. The playlist comes either
 * straight from resource arrays or, when Playlist.isExpandable says so, from
 * Audio179782_PlaylistManager, which hands it back through its static getPlaylist and announces it
 * by broadcast. The shown playlist and the service's playlist are matched with isSameAs checks,
 * and shuffle and repeat modes are kept in shared preferences so the service, the icons and the
 * menus all read the same values. Track details are fetched by background tasks whose listeners
 * post to the main-thread handler before the managed info dialog is shown. Ringtone, notification
 * and alarm sounds go through a write-settings check and then a storage permission request before
 * SetRingtoneService is started.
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
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button and as both PlaylistAdapter callbacks, so
 * row taps and row context menus come back to this activity with the row's track index.
 */
public class Audio179782 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean adsEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; shouldShowAds is the
	 * only place that asks it.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	/**
	 * Passed to AdsConfig.getAppName to build the share text when there is no track text to share.
	 */
	int appNameId = -1;
	private int controlsBackgroundColor;
	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
	 * activity first starts.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private TextView titleText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The three receivers are created and registered in onStart only while the field is null, and
	 * onStop unregisters them and sets the field back to null, so each is registered at most once
	 * per start/stop cycle.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set only by cacheConnection; while it is null, the cache actions in the context menu start
	 * AudioCacheService with explicit intents instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Holds the last text given to setTrackTitle; it is saved and restored with instance state,
	 * and the Stopped handling compares it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * These three codes serve both as permission request codes and as the tag in
	 * pendingPermRequest that later picks the RingtoneManager type.
	 */
	private final static int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private final static int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private final static int PERMISSIONS_REQUEST_SET_ALARM = 3;
	/**
	 * The request code and track index of the sound request in progress; -1 in either means
	 * nothing is pending. The request methods set them, and every path that ends the request
	 * resets both.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermItem = -1;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * In context menus, the group id picks the action and the item id carries the track index, so
	 * one handler in onContextItemSelected serves every row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_CACHED = 11;
	private static final int MENU_GROUP_CACHE_FILE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PLAYLIST_PLAY = 15;
	private static final int MENU_GROUP_PLAYLIST_PLAYPAUSE = 16;
	private static final int MENU_GROUP_PLAYLIST_STOP = 17;
	private static final int MENU_GROUP_PLAYLIST_REWIND = 18;
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * Inflated each time onCreateDialog builds DIALOG_INFO; onSaveInstanceState reads the scroll
	 * position from it.
	 */
	private View trackInfoView;
	/**
	 * The track info fields are filled in by the fetch callbacks before showDialog(DIALOG_INFO),
	 * read by onPrepareDialog, and saved and restored across recreation so a reopened dialog shows
	 * the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set true just before the info dialog is shown and false when it is dismissed with OK or
	 * cancelled; onCreate also uses it to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * The item whose details are being fetched. It is saved as a parcelable, and onPrepareDialog
	 * reads it to start the fetch, so a recreated activity can repeat the request.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch; onDestroy cancels it, as does cancelling the progress dialog.
	 */
	Cancellable metadataTask;
	/**
	 * URI of the last live stream whose metadata fetch failed. isNewHtmlUrl compares against it so
	 * that URI is shown without a new fetch, and it is saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is managed by Audio179782_PlaylistManager; it gates the refresh
	 * action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; the spinner helpers fall back to
	 * startProgressPending while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * shows it once the item is found.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; nearly every use checks it for null
	 * first.
	 */
	private AudioService audioService;
	/**
	 * One Toast is reused by showToast, so quick successive messages replace each other rather
	 * than queueing.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyTheme in onCreate; iconColor tints the play, pause, previous and next icons
	 * and the text, and accentColor tints shuffle and repeat when they are off.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * bindRequested stops onStart from binding again while a bind is pending and
	 * onServiceConnected has not yet run; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches read when the row context menu is built and again when an item is chosen;
	 * with these values only the share entry is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	//Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible is applied and then flipped, so visibility alternates per tick:
			// starting from false, the first tick hides the time, the second shows it, and so on.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Shared with the blink runnable and not reset when blinking stops, so each caller that stops
	 * the blinker sets the time view VISIBLE itself.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * the fetch listeners run where views and dialogs can be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Matches the shown playlist with the service's once the bind completes, then refreshes the
	 * seek bar and the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// Takes the service instance out of the binder; this works only because AudioService
			// returns a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Called first so the seek bar, times and play/pause buttons show the service's
			// current state before the playlist checks.
			updateSeekBar();

			// Connecting while the service is paused resumes the blinking time, which the Paused
			// broadcast would otherwise have started.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						if (servicePlaylist.size() != 0) {
							// When the service is already on the same playlist, the activity
							// adopts the service's instance so rows show its current index and
							// state. If the service holds a different, non-empty playlist, nothing
							// is pushed and the service keeps it.
							if (playlist.isSameAs(servicePlaylist)) {
								playlist = servicePlaylist;
								// Resetting retries and turning autoplay off means the bind alone
								// does not start playback.
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);

								PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}
						else {
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}

					// needsRefresh is never set true in this class, so this branch does not run.
					if (needsRefresh) {
						playTrackAt(0);
						needsRefresh = false;
					}
				}
			}

			// Modes come from preferences, so the icons match what the menus show.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; until it connects, cacheService stays null and the cache
	 * actions use the intent fallbacks.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.requestPlay("Audio179782_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, and appends the URI for
	 * remote items. For example, title Song, album A, no artist, year 1999 gives "Song (A, 1999)".
	 * An empty title gives just the URI, and a null item gives an empty label; either way the text
	 * is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem playingItem) {
		String trackLabel = "";

		if (playingItem != null) {
			trackLabel = playingItem.title;

			if (trackLabel != null && trackLabel.length() > 0) {
				final String album = playingItem.album;
				final String artist = playingItem.artist;
				final String year = playingItem.year;

				final boolean hasAlbum = (album != null) && album.length() > 0;
				final boolean hasArtist = (artist != null) && artist.length() > 0;
				final boolean hasYear = (year != null) && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					trackLabel += " (";

					if (hasAlbum) {
						trackLabel += album;

						if (hasArtist) {
							trackLabel += (", " + artist);
						}

						if (hasYear) {
							trackLabel += (", " + year);
						}
					}
					else if (hasArtist) {
						trackLabel += artist;

						if (hasYear) {
							trackLabel += (", " + year);
						}
					}
					else if (hasYear) {
						trackLabel += year;
					}

					trackLabel += ")";
				}

				// The URI is appended only on the titled branch; items without a title already
				// show the URI alone.
				if (playingItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}

					trackLabel += playingItem.uri;
				}
			}
			else {
				final String url = playingItem.uri;
				trackLabel = (url != null && url.length() > 0) ? playingItem.uri : "";
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file no older than maxAgeMillis; the
	 * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.action.LOAD", null,
				this, Audio179782_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME",
				"Audio179782_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Clears the task fields at once on the calling thread, then posts the dialog work to handler.
	 * Artist, album and year are blanked because stream metadata fills only the title and the
	 * listener block.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		//Update UI
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// TrackMetadata.empty() is compared by identity, so only that exact object
					// counts as no metadata, as does null; both show the item title alone.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLine = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							// The stream's song title is added two line breaks below the item
							// title, e.g. "Radio One", blank line, "Artist - Song".
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online. Current and unique listeners share
						// one line, followed by peak, max and bitrate lines.
						trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
								newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_INFO);
					// Logs whether this URI differs from the last URI that failed, so analytics
					// can tell first fetches from repeats.
					if (isNewHtmlUrl(item.uri)) {
						Analytics.logEvent(getActivityTitle(),
								"Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.logEvent(getActivityTitle(),
								"Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	//Shuffle

	private void updateShuffleIcon(ShuffleMode mode) {
		// SEQUENTIAL, and any mode not listed, sets the shuffle drawable with the dimmer accent
		// tint; SHUFFLE only retints with iconColor and keeps the drawable already set.
		ImageButton shuffleImg = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleImg != null) {
			switch (mode) {
				case SEQUENTIAL:
				default:
					shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the shown playlist, then to the service's playlist, updates the icon,
	 * saves the mode name under PLAYLIST_MODE and shows a toast only for a non-empty message.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				// When the service already holds the shown instance, it was shuffled just above
				// and hasSameOrder is true, so it is not shuffled a second time; a separate
				// service copy gets its own shuffle.
				boolean serviceAndShownSame = playlist != null ?
						servicePlaylist.hasSameOrder(playlist) : false;

				//Shuffle the service playlist if it is different than the one being shown
				if (!serviceAndShownSame) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		//Save the new mode
		SharedPreferences audioPrefs = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

		if (audioPrefs != null) {
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode called right after reads the new
				// mode.
				prefsEditor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	//Repeat

	private void updateRepeatIcon(RepeatMode mode) {
		// OFF uses the plain drawable with the accent tint; ONE_TRACK switches to the repeat-one
		// drawable; ALL_TRACKS uses the plain drawable in iconColor. A view holds a single color
		// filter, so the last setColorFilter call sets the tint.
		ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatImg != null) {
			switch (mode) {
				case OFF:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.resolveColor(this,
							R.attr.colorPrimary);
					repeatImg.setColorFilter(colorPrimary);
					repeatImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told through its setRepeatMode method, while the shown playlist's field is
	 * set directly; the mode name is saved under REPEAT_MODE in the same preferences file that
	 * getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		//Save the new mode
		SharedPreferences audioPrefs = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	//Dialogs

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClick,
	                               final DialogInterface.OnCancelListener onCancel) {
		// Both buttons share one listener and it tells them apart by the which argument; callers
		// treat anything but BUTTON_POSITIVE as a refusal, and a back-press goes to onCancel.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Static with the activity passed in so CacheSyncTask can call it through its own reference.
	 * Returns false without a cache service or with a null or empty URI; otherwise checks the file
	 * at the cache service's path for that URI.
	 */
	private static boolean hasCachedFile(Audio179782 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0 &&
				new File(activity.cacheService.getPath(uri)).exists();
	}

	/**
	 * Copies the service's position and player state onto a newly loaded playlist before giving it
	 * to the service. With no service playlist, newPlaylist is pushed directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service still matches the shown playlist, the index is left as loaded
				// and only the state is copied below.
				if (!servicePlaylist.matches(playlist)) {
					//Update the position of the new playlist to match the service
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int serviceTrackIndex = servicePlaylist.getCurrentIndex();

					// The service index is trusted only if its item is the service's current item;
					// otherwise the current item is searched for, first as an item and then by
					// URI. For example, a current item that moved from index 3 to 5 is found at 5.
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceTrackIndex = newPlaylist.indexOf(serviceTrack);

							if (serviceTrackIndex == -1) {
								//Compare URIs instead
								serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						}
						else {
							serviceTrackIndex = -1;
						}
					}

					// A -1 from the lookups fails isValidIndex, so newPlaylist keeps the index it
					// was loaded with.
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				//Sync track state
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	//Audio Playback

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
				// A missing or unknown state extra is ignored.
				if (playbackState == null) {
					return;
				}
				PlaybackState state;
				try {
					state = PlaybackState.valueOf(playbackState);
				} catch (IllegalArgumentException e) {
					return;
				}
				// Stopped resets the seek bar and time and blanks the title; Playing resyncs from
				// the service; Preparing shows the now-playing text with the pause button; Paused
				// starts the blinking time.
				switch (state) {
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before the
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						// The no_track text is kept, but any track title is blanked once playback
						// stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already counts as playing for the buttons, so the user can
						// pause while the track loads.
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
				}

				// Every recognised state redraws all rows so each row's state indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used directly as the seek bar progress and as the time text,
					// in the units set by setMax in updateSeekBar; a missing extra reads as 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackLabel = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; while stopped with a track title still shown, the
				// title is blanked, matching the Stopped case.
				if (trackLabel == null || trackLabel.length() == 0) {
					trackLabel = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackLabel = "";
				}

				setTrackTitle(trackLabel);
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a broadcast without a message changes
				// nothing.
				String errorMsg = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");

				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Takes the manager's playlist after load or expand, reapplies the saved modes, matches it
	 * with the service and refreshes the list and icons.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//Save the service playlist, if needed
				boolean savePlayStateToService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				//Re-apply last repeat and shuffle mode
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through a static field; a null result leaves the
				// current playlist and list unchanged.
				Playlist newPlaylist = Audio179782_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the load path writes the playlist file back here; the expand path below
					// asks the manager to save through its SAVE_AFTER_EXPANDING extra instead.
					savePlaylistFile();

					if (savePlayStateToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					// The service may have connected while paused before this playlist arrived, so
					// the blinking time is started here as well.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved file, the playlist is rebuilt from the resource arrays, which also
				// shows the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				//Save the service playlist, if needed
				boolean savePlayStateToService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				//Re-apply last repeat and shuffle mode
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio179782_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (savePlayStateToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs whether or not a playlist came back, so the spinner from expandPlaylist is
				// always stopped on this broadcast.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStr = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");

				if (errorStr != null) {
					// Only ERROR_EXPANDING has an effect, stopping the refresh spinner; other
					// statuses leave the screen as it is.
					final PlaylistStatus error = PlaylistStatus.valueOf(errorStr);

					switch (error) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
	 * Reconciles the cache service's per-track flags with the cache settings and current playback
	 * off the main thread, returns whether anything changed, and redraws the list afterwards only
	 * if it did. The activity field must be set before execute, since doInBackground reads it
	 * straight away.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio179782 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a cache service nothing is checked and the result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean keepCacheFiles = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// playingTrack is the service's current item only when the service plays this
					// playlist; otherwise AudioItem.empty() is the comparison target.
					boolean playlist_is_playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem playingTrack = playlist_is_playing ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					final int max = activity.playlist.size();
					for (int i = 0; i < max; i++) {
						// Checked on every row so cancel(true) from onStop stops the loop partway.
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							final String uri = playlistItem.uri;
							final boolean isTrackBeingPlayed = playlistItem.matches(playingTrack);

							if (activity.cacheService.contains(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);

								// A saved flag is cleared when caching is off or the file is gone;
								// for example saved with caching on but no file on disk clears it.
								if (item.saved && !(keepCacheFiles &&
										hasCachedFile(activity, uri))) {
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}

								CacheState state = item.state;

								// A row marked QUEUED is sent to download again when auto-download
								// is on, as long as it is downloadable and not a live stream.
								if (autoDownload &&
										state == CacheState.QUEUED) {
									//If it was not actually queued, then queue it up now.
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.download(playlistItem.uri, false, false);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
										(!playlist_is_playing || !isTrackBeingPlayed)) {
									//No longer playing this track
									activity.cacheService.setStatus(uri,
											CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's flag is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; other states leave it
							// unchanged.
							if (playlist_is_playing) {
								if (isTrackBeingPlayed) {

									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheState.STREAMING);
											changed = true;
										}
										else {
											activity.cacheService.setStatus(uri, CacheState.PLAYING);
											changed = true;
										}
									}
									else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri,
												CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service only the saved flags are reconciled; play
					// states are left as they are.
					final int max = activity.playlist.size();
					for (int i = 0; i < max; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							final String uri = playlistItem.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);

								if (item.saved && !(keepCacheFiles &&
										hasCachedFile(activity, uri))) {
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			// The adapter is redrawn only when the task finished uncancelled and a flag changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitle() {
		// Used as the analytics category in this activity's logEvent calls.
		return "Audio";
	}

	/**
	 * Builds the controls and list, restores saved state, then loads the playlist: from the
	 * manager when expandable and the manager is idle, directly from resources when not
	 * expandable, or not at all while the manager is still busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio179782_activity_title);

		//*** Add buttons layout ***

		ViewStub buttonsStub = (ViewStub)findViewById(R.id.music_controls);

		if (buttonsStub != null) {
			// The controls come from a ViewStub; if inflation gives no view, the stub is hidden so
			// it takes no space.
			buttonsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the stub's own id on the inflated layout.
			buttonsStub.setInflatedId(View.NO_ID);

			View buttonsView = buttonsStub.inflate();

			if (buttonsView == null) {
				buttonsStub.setVisibility(View.GONE);
			}
		}

		//*** End add buttons ***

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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}

		ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since recyclerView is used without null checks
		// here and in several other methods.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		boolean restoredTrackInfo = false;

		if (savedInstanceState != null) {
			// A showing info dialog and a fetch in progress both count as restored track info,
			// which selects a zero maximum age for the playlist load below.
			restoredTrackInfo = showingTrackInfo = savedInstanceState.
					getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			//A track info request that was in progress counts as restored track info
			restoredTrackInfo |= (pendingTrackInfoItem != null);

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

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;

		if (!Audio179782_PlaylistManager.isLoadingOrExpanding(this)) {
			//Check if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio179782_track_types,
					R.array.Audio179782_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// The maximum age is 86400000 ms (24 hours), or 0 when a track info dialog was
				// showing or a fetch was pending.
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ?
						86400000L : 0L);
			}
			else {
				//Just load it now

				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				// The same path is set in expandPlaylist; both must agree for the two ways of
				// building the playlist to describe the same list.
				expander.path = "Audio179782/playlist_555919_531164_179782";

				Playlist.PlaylistExpander loaded = expander
						.fromResources(this,
								R.array.Audio179782_track_files,
								R.array.Audio179782_track_titles,
								R.array.Audio179782_track_descriptions,
								R.array.Audio179782_track_types);

				loaded.expandMode = ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();

				loaded.activityClassName = this.getClass().getName();

				// The non-expandable playlist is built synchronously on the main thread, so
				// refreshList can create the adapter at once.
				playlist = loaded.build();

				refreshList();
			}
		}
		else {
			// On recreation the expandable flags come from the saved state; only a fresh start
			// while the manager is busy has to recompute them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio179782_track_types,
						R.array.Audio179782_track_files);

				needRefreshAction = playlistExpandable;
			}

			// The spinner is shown only while expanding, not while a plain load is running.
			if (Audio179782_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyTheme to take the icon color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Shows share as an action when there is room, keeps the refresh item only when
	 * needRefreshAction is set, and shows any spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressPending) {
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
	 * Cancels any metadata fetch and stops the blinker, whose runnable updates currentTimeText.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	/**
	 * Checks the submenu entries that match the saved modes; for example ONE_TRACK checks
	 * repeat_mode_single, and SEQUENTIAL checks shuffle_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

			if (shuffleModeSubMenu != null) {
				final ShuffleMode mode = getShuffleMode();

				final int shuffleItemId = (mode == ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				final MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(shuffleItemId);

				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

			if (repeatModeSubMenu != null) {
				final RepeatMode mode = getRepeatMode();
				int repeatMenuId;

				switch (mode) {
					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatMenuId = R.id.repeat_mode_off;
						break;
				}

				final MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(repeatMenuId);

				if (repeatModeSubMenuItem != null) {
					repeatModeSubMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast
						.makeText(this,
								R.string.no_current_track,
								Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position and current track are stored before expanding replaces the
				// playlist.
				savePlaybackState();

				expandPlaylist();

				Analytics.logEvent(getActivityTitle(), "Refresh",
						"Audio179782");

				Analytics.logEvent(getActivityTitle(), "Refresh", null);

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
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
			case R.id.share:
				String mediaInfo = "";

				// Share text prefers the prepared service's now-playing text plus the remote URI,
				// then the shown playlist's current item, then the app name wrapped in
				// listening_to.
				boolean servicePrepared = audioService != null &&
						audioService.isPrepared();

				if (servicePrepared) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						mediaInfo = getString(R.string.listening_to, title);
					}

					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (mediaInfo.length() > 0) {
							mediaInfo += " ";
						}

						mediaInfo += nowPlaying.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					mediaInfo = buildTrackLabel(playlist.getCurrentItem());
				}

				if (mediaInfo.length() == 0) {
					mediaInfo = getString(R.string.listening_to,
							AdsConfig.getAppName(this, appNameId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, mediaInfo);

				startActivity(sendIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// The stop intent uses the action string and class reported by the bound
					// service.
					final Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				}

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the spinner now if the refresh item exists; otherwise it sets startProgressPending,
	 * which onCreateOptionsMenu honors and onSaveInstanceState keeps across recreation.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		}
		else {
			startProgressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when there is no menu item, so a later menu creation does
	 * not show a spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressPending = false;
	}

	/**
	 * Creates the adapter the first time, with this activity as both callbacks and the row layout,
	 * and later only swaps its playlist; then scrolls to the row index saved by savePlaybackState,
	 * 0 when none is stored.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio179782);

			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences playerStatePrefs = getPreferences(MODE_PRIVATE);

		if (playerStatePrefs != null) {
			int listIndex = playerStatePrefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		//Check to see if we need to refresh the audio service with this playlist
		if (needsRefresh && playlist != null && audioService != null) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
				playTrackAt(0);
			}

			needsRefresh = false;
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none) plus the playlist's state name and
	 * current index in this activity's own preferences, which are separate from the AudioActivity
	 * file that holds the modes.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences playlistPrefs = getPreferences(MODE_PRIVATE);

			if (playlistPrefs != null) {
				SharedPreferences.Editor editor = playlistPrefs.edit();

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
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Maps a granted request code to its RingtoneManager type and applies it to the pending track;
	 * the pending pair is reset afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermRequest = -1;
		pendingPermItem = -1;
	}

	/**
	 * Null is never new, and a URI equal to the last failed one is not new either.
	 */
	private  boolean isNewHtmlUrl(String htmlUrl) {
		return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
	}

	/**
	 * Saves the track info, refresh and title state read back in onCreate; the scroll position is
	 * written only while the info dialog is showing, so otherwise the restore default of 0
	 * applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		//Capture scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressPending);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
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
		// Marks a configuration-change restart; onPause sets the flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds to AudioService with the START action and BIND_AUTO_CREATE, which creates the service
	 * if needed, then registers the three receivers and syncs the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null,
					this,
					AudioService.class);

			intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

			// The bind result arrives in playbackConnection.onServiceConnected.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
				// registerAppReceiver comes from the base activity; onStop removes each receiver
				// with unregisterReceiver.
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
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * On returning to an expandable playlist, the manager's saved status decides the next step:
	 * EXPANDED expands again, SAVED reloads the file with a 24-hour maximum age, and any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus =
					Audio179782_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * setter, which must be called before startService.
	 */
	private void savePlaylistFile() {
		Intent saveIntent =
				new Intent("com.mivorio.dev531164.app555919.Audio179782.PlaylistManager" +
						".action.SAVE", null, this,
						Audio179782_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager" +
				".extra.FILENAME", "Audio179782_playlist.json");
		Audio179782_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds, unregisters the receivers, drops the cached views so they are looked up
	 * again, and clears the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio179782_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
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

		titleText = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * The stored name decides the mode, with OFF when nothing is stored; the playlist, service and
	 * OFF fallbacks apply only if getSharedPreferences returns null. A stored name that is not a
	 * RepeatMode makes valueOf throw.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences audioPrefs = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

		if (audioPrefs != null) {
			String defMode = RepeatMode.OFF.name();
			String savedMode = audioPrefs.getString("REPEAT_MODE",
					defMode);

			mode = RepeatMode.valueOf(savedMode);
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
	 * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences audioPrefs = getSharedPreferences(
				"com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

		if (audioPrefs != null) {
			String defMode = ShuffleMode.SEQUENTIAL.name();
			String savedMode = audioPrefs.getString("PLAYLIST_MODE",
					defMode);

			mode = ShuffleMode.valueOf(savedMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this,
				"none");
	}

	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);

			Analytics.logEvent(getActivityTitle(),
					"Play", "Audio179782");
		}
	}

	/**
	 * Each entry uses its action group and the track index as item id, which onContextItemSelected
	 * reads back. Track info is offered only when the row has an item, and the ringtone entry only
	 * on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem contextItem = playlist.getItem(trackIndex);

			if (contextItem != null) {
				menu.setHeaderTitle(contextItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			boolean showRingtone = ringtoneEnabled && hasTelephony();
			if (showRingtone) {
				menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id and treats the item id as the track index; an unrecognised group
	 * goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the track index set in onCreateItemContextMenu; -1 marks an item that
		// isn't tied to a track.
		final int menuPosition = item.getItemId();

		if (menuPosition != -1) {
			// respond to menu item selection
			switch (item.getGroupId()) {
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(menuPosition);

						if (audioItem != null) {
							audioItem.type.isLiveStream();

							// Setting the pending item before showDialog matters: onPrepareDialog
							// reads it to start the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						// When settings can be written, the storage permission is checked next;
						// otherwise the user is sent to the system write-settings screen first,
						// and onActivityResult continues the chain.
						if (canWriteSettings()) {
							requestWritePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, menuPosition);
						}
						else {
							requestSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, menuPosition);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(PERMISSIONS_REQUEST_SET_ALARM, menuPosition);
						}
						else {
							requestSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, menuPosition);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(PERMISSIONS_REQUEST_SET_RINGTONE, menuPosition);
						}
						else {
							requestSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, menuPosition);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem =
									playlist.getItem(menuPosition);

							if (audioItem != null) {
								String shareText = buildTrackLabel(audioItem);

								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AdsConfig.getAppName(this, appNameId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT,
										shareText);
							}
							else {
								Toast
										.makeText(this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG)
										.show();
							}
						}
						else {
							Toast
									.makeText(this,
											R.string.error_no_playlist,
											Toast.LENGTH_LONG)
									.show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;

				// Downloads with autoplay for downloadable non-live items, through the cache
				// service if bound or a DOWNLOAD intent with AUTOPLAY true if not.
				case MENU_GROUP_PLAY_CACHED:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuPosition);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							final String filename = audioItem.uri;

							if (cacheService != null) {
								cacheService.download(filename, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919" +
										".AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI",
										filename);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY",
										true);
								startService(intent);
							}

							Analytics.logEvent(getActivityTitle(),
									"Play", "Audio179782");
						}
					}
					handled = true;
					break;
				// Same as the play-cached case, but it only fetches the file: autoplay is false on
				// both paths.
				case MENU_GROUP_CACHE_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuPosition);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							final String filename = audioItem.uri;

							if (cacheService != null) {
								cacheService.download(filename, false, false);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919" +
										".AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI",
										filename);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem =
								playlist.getItem(menuPosition);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_DELETE_CACHED_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuPosition);
						if (audioItem != null) {
							final String filename = audioItem.uri;

							if (cacheService != null) {
								cacheService.deleteItem(filename);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev531164.app555919"
										+ ".AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919" +
										".extra.FROM_URI", filename);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case MENU_GROUP_PLAY_TRACK:
					playTrackAt(menuPosition);
					Analytics.logEvent(getActivityTitle(),
							"Play", "Audio179782");
					handled = true;
					break;
				case MENU_GROUP_PLAYLIST_PLAY:
					playTrackAt(menuPosition);
					Analytics.logEvent(getActivityTitle(),
							"Play", "Audio179782");
					handled = true;
					break;
				// Only the current track of the playlist the service is playing can be paused from
				// its row; other rows do nothing.
				case MENU_GROUP_PLAYLIST_PLAYPAUSE:
					if (audioService != null) {
						boolean isCurrentTrack = playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuPosition);

						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());

							startService(serviceIntent);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_PLAYLIST_STOP:
					if (audioService != null) {
						boolean isCurrentTrack = playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuPosition);

						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());

							startService(serviceIntent);
						}
					}
					handled = true;
					break;
				// Rewinds the service only for the current track, while the cached progress for
				// the chosen row is reset whenever a cache service is bound; the list is redrawn
				// in either case.
				case MENU_GROUP_PLAYLIST_REWIND:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack =
								playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuPosition);

						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
						}

						if (isCurrentTrack || cacheService != null) {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(menuPosition), 0);
							}

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Play pushes the shown playlist to the service and starts at its current index, 0 without a
	 * playlist. Previous and next go to the service while it plays this playlist, move the
	 * selection locally otherwise, and show a toast when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(intent);

					Analytics.logEvent(getActivityTitle(),
							"Play", "Audio179782");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					//Only from service
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					//Only from service
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
				// to OFF.
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only when the bound service's playlist is the same as the shown one; most controls use
	 * it to decide whether to talk to the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * -1 means take the icon color from the toolbar theme's text color; since opaque white is also
	 * -1 as an int, passing it selects the theme color too. The accent is the theme's inactive
	 * form of the icon color, or the icon color itself when no toolbar theme resolves.
	 */
	private void applyTheme(int primaryColor) {
		final boolean defaultColor = (primaryColor == -1);

		if (defaultColor) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				iconColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			iconColor = primaryColor;
		}

		//Accent colors match the icon color by default
		accentColor = iconColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);
		}

		final ImageView playImg = (ImageView)findViewById(R.id.play);

		if (playImg != null) {
			playImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImg = (ImageView)findViewById(R.id.pause);

		if (pauseImg != null) {
			pauseImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView =
				(TextView)findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}

		final TextView timeCurView =
				(TextView)findViewById(R.id.time_current);

		if (timeCurView != null) {
			timeCurView.setTextColor(iconColor);
		}

		final ImageView prevImg = (ImageView)findViewById(R.id.prev);

		if (prevImg != null) {
			prevImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextImg = (ImageView)findViewById(R.id.next);

		if (nextImg != null) {
			nextImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleImg =
				(ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleImg != null) {
			shuffleImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatImg =
				(ImageView)findViewById(R.id.indicator_repeat);

		if (repeatImg != null) {
			repeatImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotalView =
				(TextView)findViewById(R.id.time_total);

		if (timeTotalView != null) {
			timeTotalView.setTextColor(iconColor);
		}
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; the primary color is passed on
	 * to applyTheme.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int primaryColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			final LinearLayout controlsView =
					(LinearLayout)findViewById(R.id.music_controls);

			if (controlsView != null) {
				controlsView.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyTheme(primaryColor);
	}

	/**
	 * Enables the seek bar only while the service plays this playlist. If the service is prepared,
	 * it sets max to the duration, shows position and total time, and starts the one-second
	 * updater while playing; it also attaches a listener that seeks on user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			boolean viewEnabled = false;

			if (audioService != null && isPlayingThisPlaylist()) {
				viewEnabled = true;
				seekBar.setEnabled(viewEnabled);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// titleText is null after onStop or playTrackAt, which is when the title is
					// refreshed from the service.
					if (titleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getPosition();
					// A -1 position or duration is shown as 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A drag seeks only while this playlist is playing, but the time label
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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
			}
			else {
				seekBar.setEnabled(viewEnabled);
			}
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android M there is no runtime write-settings permission, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
		// telephony.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Records the pending request, then acts at once if storage access is granted; otherwise it
	 * shows a rationale dialog or asks directly, and the grant arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestWritePermission(int requestCode, int itemId) {
		pendingPermRequest = requestCode;
		pendingPermItem = itemId;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio179782.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermRequest);
										break;
									default:
										pendingPermRequest = -1;
										pendingPermItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermRequest = -1;
								pendingPermItem = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermRequest = -1;
			pendingPermItem = -1;
		}
	}

	/**
	 * Kept apart from the permission codes 1 to 3 so onActivityResult can tell the settings
	 * screen's result from other requests.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Explains the need, then opens the system write-settings screen for this package;
	 * onActivityResult resumes the request with the saved pending pair.
	 */
	private void requestSettingsPermission(int requestCode, int itemId) {
		pendingPermRequest = requestCode;
		pendingPermItem = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								pendingPermRequest = -1;
								pendingPermItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermItem = -1;
					}
				});
	}

	/**
	 * On return from the settings screen, a granted write permission moves on to the storage
	 * permission with the saved request; a refusal drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Comes here from requestSettingsPermission, if it was required
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermItem != -1) {
					requestWritePermission(pendingPermRequest, pendingPermItem);
				}
			}
			else {
				pendingPermRequest = -1;
				pendingPermItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Pause shows only when playing is true and the service plays this playlist; for example
	 * playing true on another playlist still shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean myPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (myPlaylist) {
				//playing, hide
				playButton.setVisibility(View.GONE);
			}
			else {
				//not playing, show
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (myPlaylist) {
				//playing, show
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				//not playing, hide
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the index on the shown playlist, then takes the item from the adapter at that index;
	 * with no adapter or no item nothing is sent. The play intent is reused to bind if the service
	 * is not yet bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleText makes updateSeekBar fetch the now-playing text again.
				titleText = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Records the text in statusText even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}

		if (titleText != null) {
			titleText.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Throws for any type other than ringtone, notification or alarm, so callers must pass only
	 * those three.
	 */
	private String getTypeLabel(int type) {
		String typeLabel = "";

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeLabel;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index, a non-live item and, for
	 * ringtones only, telephony; each failure shows its own toast. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ?
						playlist.getItem(index) : null;

				if (audioItem != null) {
					boolean isStream = audioItem.type.isLiveStream();

					if (isStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						//Telephony is needed for ringtone, but not required for
						//notification sound or alarm sound
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The first call creates the Toast with empty text; later calls just change the text and show
	 * it again.
	 */
	private void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Polls the service once a second and reschedules itself only while it is playing, so it stops
	 * after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();

					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else {
						// A -1 position is passed to the seek bar as is, while the time label
						// shows 0:00.
						seekBar.setProgress(currentPos);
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
	 * Builds the managed dialogs: the info dialog keeps its inflated view in trackInfoView, and
	 * the progress dialog, when cancelled, cancels any running fetch and removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id){
			case DIALOG_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						// Removal happens only when a task is running; with no task the dialog is
						// just cancelled.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * For the info dialog, each section shows its heading, line and text when its value is
	 * non-empty and hides all three otherwise. For the progress dialog, it starts the fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Posted so the scroll is applied after the description has
									// been laid out; trackInfoScrollY is restored from saved state
									// or reset to 0 by the callbacks.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				// Live streams fetch stream metadata unless this URI failed before, in which case
				// the item is shown with empty metadata straight away.
				if (item.type.isLiveStream()) {
					if (isNewHtmlUrl(item.uri)) {
						pendingTrackInfoItem = item;

						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackMetadata metadata) {
								// A null result is handled as an error, so the dialog still opens
								// without metadata.
								if (metadata == null) { onError(0, 0, null); return; }
								showTrackInfo(item, metadata);
							}

							public void onError(int httpStatusCode, int errorCode, final String errorText) {
								//Show the info without metadata
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);

											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = item.description;

											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(DIALOG_INFO);
										}
									});
								}

								// Recording the failed URI makes later requests for it skip the
								// fetch.
								if (isNewHtmlUrl(item.uri)) {
									lastBadHtml = item.uri;
									Analytics.logEvent(getActivityTitle(),
											"Show Track Info", "Error getting 7.html (" + errorText + ")");
								}
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						metadataTask = fetchTask;

						fetchTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;

					// Other items read their headers; both callbacks post their dialog work to
					// handler, and onError also clears the task fields first.
					TrackInfoListener listener = new TrackInfoListener() {
						public void onError(int httpStatusCode, int errorCode, final String errorText) {
							metadataTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_INFO);
									}
								});
							}
						}

						@Override
						public void onTrackInfo(final TrackMetadata metadata) {
							if (metadata == null) { onError(0, 0, null); return; }
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										showTrackInfo(item, metadata);
									}
								});
							}
						}
					};

					// Assets are opened through AssetManager.openFd, and other items are read from
					// their URI by StreamInfoTask.
					if (item.isAsset()) {
						AssetInfoTask headerTask = new AssetInfoTask(listener);
						metadataTask = headerTask;

						try {
							String path = item.uri;

							String baseFolder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set; for example folder music
							// and URI a.mp3 give music/a.mp3, and an empty folder leaves a.mp3.
							String fullPath = (baseFolder != null && !"".equals(baseFolder)) ?
									(baseFolder + "/" + path) : path;

							AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
							headerTask.execute(descriptor);
						}
						catch (IOException e) {
							e.printStackTrace();

							metadataTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_INFO);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask headerTask = new StreamInfoTask(listener);
						metadataTask = headerTask;

						headerTask.execute(item.uri);
					}
				}
			}
			else {
				// With no pending item, for example after state was lost, the progress dialog is
				// removed and an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);

							Toast toast = Toast.makeText(Audio179782.this,
									R.string.metadata_error, Toast.LENGTH_LONG);

							if (toast != null) {
								toast.show();
							}
						}
					});
				}

				Analytics.logEvent(getActivityTitle(),
						"Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Hands the manager a playlist built with the same path, the saved modes and this activity's
	 * class name, then sends EXPAND with the resource array ids and the file name, asking it to
	 * save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows
	 * until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev531164.app555919" +
						".Audio179782.PlaylistManager" + ".action.EXPAND",
				null,
				getApplicationContext(), Audio179782_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.path = "Audio179782/playlist_555919_531164_179782";

		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.activityClassName = this.getClass().getName();

		Audio179782_PlaylistManager.setPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev531164.app555919" +
						".PlaylistManager" + ".extra.FILES_RES_ID",
				R.array.Audio179782_track_files);

		expandIntent.putExtra("com.mivorio.dev531164.app555919" +
						".PlaylistManager" + ".extra.TITLES_RES_ID",
				R.array.Audio179782_track_titles);

		expandIntent.putExtra("com.mivorio.dev531164.app555919" +
						".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID",
				R.array.Audio179782_track_descriptions);

		expandIntent.putExtra("com.mivorio.dev531164.app555919" +
						".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID",
				R.array.Audio179782_track_types);

		expandIntent.putExtra("com.mivorio.dev531164.app555919" +
				".PlaylistManager" + ".extra.FILENAME", "Audio179782_playlist.json");

		expandIntent.putExtra("com.mivorio.dev531164.app555919" +
						".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);

		showRefreshProgress();
	}

    /**
     * Forwards metadata to showTrackInfo. Its onError records the HTML URI as lastBadHtml only for
     * status codes -3 and -1, and leaves it as it is for all others.
     */
    final class TrackInfoLoadListener implements TrackInfoListener {
        final AudioItem item;
        final Audio179782 owner;

        TrackInfoLoadListener(Audio179782 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        public final void onError(String html, int statusCode) {
            switch (statusCode) {
                case -3:
                case -1:
                    owner.lastBadHtml = html;
                    break;
                default:
            }
        }
    }

    /**
     * Fills artist, album and year from the metadata, or blanks them when it is null, then swaps
     * the progress dialog for the info dialog; because it calls the dialog methods directly, it
     * must run on the main thread.
     */
    final class TrackInfoMetadataCallback implements TrackInfoListener {
        final AudioItem item;
        final Audio179782 owner;

        TrackInfoMetadataCallback(Audio179782 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            owner.trackInfoTitle = item.title;
            if (metadata != null) {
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
            owner.showDialog(DIALOG_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Runnable for posting to the main thread: shows the item's own title and description with
     * every metadata field empty.
     */
    final class TrackInfoFallbackTask implements Runnable {
        final AudioItem item;
        final Audio179782 owner;

        TrackInfoFallbackTask(Audio179782 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Runnable that removes the progress dialog and reports with a toast that track info could not
     * be fetched.
     */
    final class TrackInfoFailureTask implements Runnable {
        final Audio179782 owner;

        TrackInfoFailureTask(Audio179782 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
