/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and sends those commands to an AudioService that plays the tracks. onCreate either builds the
 * playlist straight from resource arrays or asks Audio179836_PlaylistManager to load a saved JSON
 * copy or expand it; PlaylistManagerReceiver then takes the result, reconciles it with the
 * service's own playlist and binds it through refreshList. onStart binds the service and registers
 * the broadcast receivers that onStop removes again. AudioServiceReceiver mirrors playback state
 * into the controls, but only while both sides hold the same playlist. Long-press menus route
 * tracks to sharing, track-info dialogs, cache actions and ringtone setting, the last behind a
 * write-settings step and then a storage permission step. Shuffle and repeat choices persist in
 * shared preferences and are reapplied to each playlist the manager delivers.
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

public class Audio179836 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean autoplayEnabled = true;

	/**
	 * Its onReceive is empty, so any broadcast delivered to an instance of this receiver has no
	 * effect.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Background pass that brings the cache service's per-URI entries in line with the playlist
	 * and the player: it clears stale saved flags, starts queued downloads and rewrites the
	 * playing, streaming and paused marks. doInBackground returns a Boolean telling whether any
	 * entry changed, and onPostExecute uses it to redraw the list only when needed; onStop cancels
	 * a running pass through cancel(true).
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * No constructor sets this, so whoever creates the task must assign it before execute();
		 * while it is null, doInBackground fails on its first field read.
		 */
		Audio179836 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both cache settings are read once per pass, so a setting changed mid-pass takes
				// effect on the next run; with caching disabled, every saved flag met below is
				// cleared.
				boolean deleteUnused = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item only counts when the service plays this very
					// playlist; otherwise AudioItem.empty() is the comparison target, and every
					// PLAYING or STREAMING mark met below is reset while none is set.
					boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Checking isCancelled() on each step lets onStop's cancel(true) end a long
					// pass between tracks instead of running to the end.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean matchesCurrent = track.matches(current);
							// Entries the cache service does not know skip the cleanup steps, but
							// they can still receive a status in the current-track step further
							// down.
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// a saved entry stays saved only while its cached file is kept and exists
								if (cacheItem.saved && (!deleteUnused || activity.cacheService == null || uri == null || uri.length() <= 0 || !(new File(activity.cacheService.getPath(uri))).exists())) {
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading only when auto-download is on,
								// the track can be downloaded and it is not a live stream; the
								// call uses the same arguments as the context menu's
								// download-without-playback entry.
								if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaylistCurrent || !matchesCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The live track takes its mark from the service: STREAMING when
							// playing a stream, PLAYING when playing otherwise, PAUSED when
							// paused; if the service is neither playing nor paused, the entry
							// keeps the mark it had.
							if (isPlaylistCurrent && matchesCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the saved-flag cleanup runs, because
					// playing or paused marks cannot be checked against anything.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved && (!deleteUnused || activity.cacheService == null || uri == null || uri.length() <= 0 || !(new File(activity.cacheService.getPath(uri))).exists())) {
								activity.cacheService.setSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				// With no playlist or no cache service nothing is inspected, and the pass reports
				// no change.
				changed = false;
			}
			// Boxed because the raw AsyncTask passes its result as Object; onPostExecute unboxes
			// it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			// A cancelled pass, an unchanged cache or a list without adapter leaves the adapter
			// alone, which avoids a full redraw after every idle pass.
			if (!isCancelled() && changedResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns the audio service's broadcasts into control updates: state changes, position ticks,
	 * now-playing text and error messages. Every action is ignored unless this activity's playlist
	 * is the one the service is playing, so broadcasts about any other playlist leave these
	 * controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() { super(); }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// isCurrentPlaylist also requires a bound service, so broadcasts that arrive before
			// onServiceConnected are dropped.
			if(Audio179836.this.isCurrentPlaylist())
			{
				if("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra is ignored.
					if(stateName == null)
					{
						return;
					}
					AudioService.PlaybackState state;
					try
					{
						state = AudioService.PlaybackState.valueOf(stateName);
					}
					catch(IllegalArgumentException e)
					{
						return;
					}
					switch(state)
					{
						// Preparing: new title from the service, pause button shown, blink stopped
						// with the position text forced visible, and the position reset to 0:00
						// while the new track loads.
						case Preparing:
						{
							if(Audio179836.this.audioService != null)
								Audio179836.this.setTrackTitle(Audio179836.this.audioService.getNowPlayingText());
							Audio179836.this.updatePlayPauseButtons(true);
							if(Audio179836.this.blinkController != null && Audio179836.this.positionText != null)
							{
								Audio179836.this.blinkController.stop();
								Audio179836.this.positionText.setVisibility(View.VISIBLE);
							}
							if(Audio179836.this.seekBar != null)
								Audio179836.this.seekBar.setProgress(0);
							Audio179836.this.setCurrentTime("0:00");
							break;
						}
						// Playing: updateControls reloads duration and position and schedules
						// progressUpdater, which keeps polling once a second while the service
						// plays.
						case Playing:
						{
							Audio179836.this.updateControls();
							Audio179836.this.updatePlayPauseButtons(true);
							if(Audio179836.this.blinkController != null && Audio179836.this.positionText != null)
							{
								Audio179836.this.blinkController.stop();
								Audio179836.this.positionText.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Paused: shows the play button and starts the blink timer, so the frozen
						// position text flashes until playback resumes or stops.
						case Paused:
						{
							Audio179836.this.updatePlayPauseButtons(false);
							if(Audio179836.this.blinkController != null)
								Audio179836.this.blinkController.start();
							break;
						}
						// Stopped: onStop may have cleared the seek bar reference, so it is looked
						// up again before being reset to zero.
						case Stopped:
						{
							if(Audio179836.this.seekBar == null)
								Audio179836.this.seekBar = (SeekBar)Audio179836.this.findViewById(R.id.seekbar);
							if(Audio179836.this.seekBar != null)
								Audio179836.this.seekBar.setProgress(0);
							Audio179836.this.setCurrentTime("0:00");
							Audio179836.this.updatePlayPauseButtons(false);
							if(Audio179836.this.blinkController != null && Audio179836.this.positionText != null)
							{
								Audio179836.this.blinkController.stop();
								Audio179836.this.positionText.setVisibility(View.VISIBLE);
							}
							// statusText is compared with the no-track message so that an idle
							// message stays, while any real track title is cleared once playback
							// stops.
							if(Audio179836.this.statusText != null && !Audio179836.this.statusText.equals(Audio179836.this.getString(R.string.no_track)))
								Audio179836.this.setTrackTitle("");
							break;
						}
					}
					// Every handled state change redraws the list so row indicators follow the
					// player; recyclerView is assumed set because onCreate assigns it
					// unconditionally.
					RecyclerView.Adapter adapter = Audio179836.this.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action))
				{
					if(Audio179836.this.seekBar != null)
					{
						// The extra uses the same unit as the seek bar maximum, which
						// updateControls takes from getDuration(); a missing extra resets the bar
						// to 0.
						int msec = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						Audio179836.this.seekBar.setProgress(msec);
						Audio179836.this.setCurrentTime(TimeFormatter.format(msec));
					}
				}
				else if("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track message. Non-empty text arriving while the
					// service is stopped is blanked unless the title already shows the no-track
					// message, matching the Stopped branch above; in every other case it becomes
					// the title.
					if(nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = Audio179836.this.getString(R.string.no_track);
					} else if(Audio179836.this.audioService != null && Audio179836.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio179836.this.statusText != null && !Audio179836.this.statusText.equals(Audio179836.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
					Audio179836.this.setTrackTitle(nowPlaying);
				}
				else if("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action))
				{
					// Errors reuse the title line; a broadcast without a message changes nothing.
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						Audio179836.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Static, so all instances share one helper; shouldShowAds asks it whether ads apply.
	 */
	private static AdHelper interstitialAds = new AdHelper();
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved and
	 * restored across recreation and compared with the no-track message by the receivers.
	 */
	private String statusText;
	/**
	 * Last background applied to the controls bar by applyThemeColors; the 0xffffffff value is
	 * never stored here.
	 */
	private int controlsBackground;
	/**
	 * Running cache pass, if any; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; methods check it for null before use
	 * because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set when cacheConnection connects; while it is null, the context menu's cache actions start
	 * AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Inflated by onCreateDialog for the info dialog and reused by onPrepareDialog and
	 * onSaveInstanceState; null until that dialog was first created.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog, written by showTrackInfo, TrackInfoCallback and the error
	 * runnables, read by onPrepareDialog and carried through instance state; an empty or null text
	 * hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before the progress dialog opens, saved as a
	 * parcelable so onCreate knows a fetch was running, and cleared when results show or the fetch
	 * is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Fetch in progress for the info dialog; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	Cancellable trackInfoTask;
	/**
	 * Value recorded by TrackInfoLoadListener.onStatus; isNewTrackHtml skips the live-stream fetch
	 * for a URI equal to it. Volatile, so a write made on any thread is visible to the UI thread
	 * that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the resource arrays describe a playlist the manager must expand; it chooses between
	 * loading or expanding and building directly, and decides whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 and clears it; onCreate resets
	 * it to false.
	 */
	private boolean reloadPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
	 * configuration change in progress.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistLoader playlistLoader;
	/**
	 * Refresh menu item; null until onCreateOptionsMenu finds it, and null again when the refresh
	 * action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showProgress runs before the menu exists, so onCreateOptionsMenu can start the
	 * spinner later; saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh action stays in the options menu; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be on screen; the dialog's button and cancel reset
	 * it, and instance state carries it.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the list; after binding it may be the very object the service holds, so
	 * changes made through either reference are seen by both.
	 */
	private Playlist playlist;
	/**
	 * Views looked up lazily on first use; onStop nulls seekBar and trackTitleText, and a null
	 * trackTitleText makes updateControls refresh the title from the service.
	 */
	private SeekBar seekBar;
	private TextView positionText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AdsConfig.getAppName when share text falls back to the app name; -1 as set here.
	 */
	int appNameId = -1;
	/**
	 * Ringtone request waiting on a permission: type 1, 2 or 3 and the track index, -1 meaning
	 * none. They outlive the dialogs and system screens so the result callbacks know what to set.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused, so a new message replaces the one on screen instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tints for enabled and dimmed controls; applyColor recomputes both from the theme or a chosen
	 * colour, and the indicators pick one per mode.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks; bindRequested stops onStart from binding
	 * again while a bind is still pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the context menu entries: the ringtone, notification and alarm entries
	 * start off and sharing starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/**
	 * Visibility the next blink tick applies to the position text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that creates the activity, so runnables posted here run on the UI
	 * thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Builds share text for a track: the title, then artist, album and year in parentheses joined
	 * by commas, then the URI for remote items; an item without a title is described by its URI
	 * alone. Example: title Song, artist A, year 1999, no album and remote URI u give "Song (A,
	 * 1999) u", which is then wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if(item != null) {
			result = item.title;
			if(result == null || result.length() <= 0) {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					result = item.uri;
				} else {
					result = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					result += " (";
					if(hasArtist) {
						result += artist;
						if(hasAlbum) {
							result = result + ", " + album;
						}
						if(hasYear) {
							result = result + ", " + year;
						}
					} else if(hasAlbum) {
						result += album;
						if(hasYear) {
							result = result + ", " + year;
						}
					} else if(hasYear) {
						result += year;
					}
					result += ")";
				}
				if(item.isRemote()) {
					if(result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.action.LOAD", null, this, Audio179836_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179836_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Shows the info dialog for a live stream with the fetched metadata. Task and pending item are
	 * cleared at once so the fetch counts as finished, and the dialog work is posted to handler so
	 * it runs on the UI thread whatever thread delivered the callback.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio179836.this.removeDialog(3);
					// Identity check against the shared placeholder that callers pass when no
					// metadata could be fetched.
					if(metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if(metadata.getSongTitle().length() > 0) {
							// A current song title is appended under the stream name after one
							// blank line.
							Audio179836.this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							Audio179836.this.trackInfoTitle = item.title;
						}
						// Status 0 reads as offline and any other value as online; listener counts
						// and bitrate follow, one per line.
						Audio179836.this.trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						Audio179836.this.trackInfoTitle = item.title;
						Audio179836.this.trackInfoShoutcast = "";
					}
					Audio179836.this.trackInfoAlbum = "";
					Audio179836.this.trackInfoArtist = "";
					Audio179836.this.trackInfoYear = "";
					Audio179836.this.trackInfoDescription = item.description;
					Audio179836.this.trackInfoScrollY = 0;
					Audio179836.this.showingTrackInfo = true;
					Audio179836.this.showDialog(2);
					// Logs whether the stream URI differs from lastBadHtml.
					if(isNewTrackHtml(item.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current icon; every other mode resets the
	 * shuffle icon and dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, shuffling when
	 * shuffle is turned on. The service copy is shuffled again only when hasSameOrder reports a
	 * different order, so two references to one playlist are not shuffled twice. The mode is then
	 * shown, persisted and optionally announced.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String userMessage) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored under PLAYLIST_MODE in the named preferences file that loadShuffleMode reads;
		// commit() writes synchronously before the toast appears.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are tinted active with the repeat or repeat-one icon; OFF and any
	 * other value show the plain repeat icon dimmed.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			switch(repeatMode) {
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: service, playlist, indicator, the REPEAT_MODE
	 * preference read by loadRepeatMode, then an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * Both buttons call the same listener, which tells them apart by its which argument;
	 * dismissing without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button is visible only when playing and this playlist is the service's one;
	 * otherwise play is shown, so exactly one of the two is visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPauseButton){
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI other than the last recorded value; with nothing recorded yet, any
	 * non-null URI passes.
	 */
	private boolean isNewTrackHtml(String sevenHtml) {
		return sevenHtml != null && !sevenHtml.equals(lastBadHtml);
	}

	/**
	 * Second step of the ringtone chain. The request is remembered in the pending fields; if
	 * storage writing is already granted the sound is set at once and the fields cleared,
	 * otherwise a rationale dialog or a direct request follows, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void requestStoragePermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener explainListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The pending type doubles as request code, so
								// onRequestPermissionsResult maps it back to a ringtone type.
								ActivityCompat.requestPermissions(Audio179836.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								// Declining or dismissing drops the pending request, so a later
								// result cannot act on it.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				String explanation = getString(R.string.file_save_permission_request);
				showConfirmDialog(explanation, explainListener, cancelListener);
			} else {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, permissionType);
			}
		} else {
			// Type 1 maps to ringtone, 2 to notification sound and 3 to alarm; any other type sets
			// nothing but still clears the pending fields.
			switch(permissionType) {
				case 1: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * First step of the ringtone chain when the app may not yet modify system settings. OK opens
	 * the system screen for this package with request code 50; onActivityResult then checks the
	 * grant and hands the remembered type and index to requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener explainListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		String explanation = getString(R.string.write_settings_permission_request);
		showConfirmDialog(explanation, explainListener, cancelListener);
	}

	/**
	 * Looks the view up once and caches it; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String timeString)
	{
		if(totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setText(timeString);
	}

	/**
	 * 0xffffffff means use the toolbar theme's text colour, and any other value is used as given;
	 * if the sentinel arrives and the theme has no toolbar theme, activeColor keeps its previous
	 * value. The dimmed colour is derived from the theme and the active colour.
	 */
	private void applyColor(int selectedColor)
	{
		if(selectedColor == 0xffffffff) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeRes != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			activeColor = selectedColor;
		}
		// Default before the theme lookup, so inactiveColor equals activeColor when the toolbar
		// theme attribute is missing.
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if(titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView positionText = (TextView)findViewById(R.id.time_current);
		if(positionText != null) {
			positionText.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			// The indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
			// retint them per mode.
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Final step of the ringtone chain. It needs mounted external storage, a playlist, a valid
	 * index and a track that is not a live stream, and a ringtone also needs telephony; each
	 * failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Blink tick used while paused; each run flips the position text between visible and
	 * invisible. The Preparing, Playing and Stopped broadcasts stop it and force the text visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if(Audio179836.this.positionText != null) {
					if(Audio179836.this.blinkVisible) {
						Audio179836.this.positionText.setVisibility(View.VISIBLE);
					} else {
						Audio179836.this.positionText.setVisibility(View.INVISIBLE);
					}
					Audio179836.this.blinkVisible = Audio179836.this.blinkVisible ? false : true;
				}
			}
		}
	);

	/**
	 * Lazy lookup like setTotalTime.
	 */
	private void setCurrentTime(String timeString)
	{
		if(positionText == null)
			positionText = (TextView)findViewById(R.id.time_current);
		if(positionText != null)
			positionText.setText(timeString);
	}

	/**
	 * Starts a track by index. The playlist's current index moves first so the service, handed
	 * this playlist, plays the right item; retries reset and autoplay is off. Clearing
	 * trackTitleText makes the next updateControls refresh the title, and if the service is not
	 * yet bound, binding lets onServiceConnected do that.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so a missing adapter or an index it cannot resolve
		// skips playback entirely; recyclerView must already be set.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleText = null;
			if(!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * statusText is kept even when no title view exists, so onSaveInstanceState can store it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	/**
	 * Label for toasts; only the three RingtoneManager types are known and any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A base playlist
	 * with the stored modes is published first, then the EXPAND intent names the resource arrays
	 * and asks for the result to be saved; the spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179836_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179836/playlist_555919_531164_179836";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();
		Playlist result = expander.build();
		Audio179836_PlaylistManager.setCurrentPlaylist(result);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179836_track_files);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179836_track_titles);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179836_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179836_track_types);
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179836_playlist.json");
		expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showProgress();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist; then restores the
	 * scroll position savePlaylistState stored and handles a pending reload.
	 */
	private void refreshList() {
		if(recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179836);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if(reloadPending) {
				if(playlist != null && audioService != null) {
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// A stopped service, or one paused on another playlist, starts track 0 of this
					// one; a playing service is left alone. reloadPending clears only once
					// playlist and service both exist, so a reload waits for binding.
					if(audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
						playTrackAt(0);
					}
					reloadPending = false;
				}
			}
		}
	}

	/**
	 * The stored REPEAT_MODE wins, with OFF when unset; the playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(result == null) {
			if(playlist != null) {
				result = playlist.repeatMode;
			} else if(audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, with SEQUENTIAL when unset.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			} else if(audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's state and current
	 * index, in the activity's own preferences, separate from the named file holding the modes;
	 * refreshList scrolls back to this row.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service, a playlist, and isSameAs between the two.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime grant for system settings, so writing counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Before the options menu exists there is no item to hold the spinner, so the request is
	 * remembered and replayed by onCreateOptionsMenu.
	 */
	private void showProgress() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * The manager reads the playlist from its static holder, so it is published before the SAVE
	 * intent, which carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.action.SAVE", null, this, Audio179836_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179836_playlist.json");
		Audio179836_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Clears the deferred flag too, so a later menu creation does not restart a spinner already
	 * dismissed.
	 */
	private void hideProgress() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		startProgressPending = false;
	}

	/**
	 * Only a reported phone type of none counts as no telephony; a missing manager counts as
	 * having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Polls the service position once a second and reposts only while the service plays, so
	 * pausing or stopping ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(Audio179836.this.audioService != null) {
				if(Audio179836.this.seekBar != null) {
					int position = Audio179836.this.audioService.getPosition();
					if(position != -1) {
						Audio179836.this.seekBar.setProgress(position);
						Audio179836.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio179836.this.seekBar.setProgress(position);
						Audio179836.this.setCurrentTime("0:00");
					}
					if(Audio179836.this.audioService.isPlaying()) {
						Audio179836.this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Refreshes seek bar and times from the service. The bar is enabled only for the current
	 * playlist; a prepared service sets maximum, position and total time and starts polling, an
	 * unprepared one shows zero. The seek listener is attached again on each call.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means onStop or playTrackAt reset the views, so the title
					// is refreshed from the service here.
					if(trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on the current playlist; the time label
						// follows the thumb either way.
						if(fromUser && Audio179836.this.audioService != null) {
							if(isCurrentPlaylist()) {
								Audio179836.this.audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Brings the bound AudioService into this activity. On connect it records the service,
	 * refreshes controls, resumes the blink when paused and reconciles playlists: an empty service
	 * receives this one, while an equivalent service playlist replaces this one in both the field
	 * and the adapter.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Audio179836.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio179836.this.serviceBound = true;
			updateControls();
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkController != null) {
					blinkController.start();
				}
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					if(playlist.isSameAs(servicePlaylist)) {
						// Both sides now share one instance, so index and mode changes made by the
						// service are what the list shows.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A reload requested before binding is carried out now.
				if(reloadPending) {
					playTrackAt(0);
					reloadPending = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last value until onDestroy clears it.
			Audio179836.this.serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service: on connect it records the instance and calls requestPlay
	 * with this activity's cache file name; disconnect clears the bound flag and the playlist
	 * loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Audio179836.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio179836.this.cacheBound = true;
			Audio179836.this.cacheService.requestPlay("Audio179836_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio179836.this.cacheBound = false;
			Audio179836.this.playlistLoader = null;
		}
	};

	@Override
	protected final void applyThemeColors(int backgroundColor, int foregroundColor)
	{
		// 0xffffffff leaves the controls background unchanged, while the foreground goes to
		// applyColor, where the same value means the theme colour.
		if(backgroundColor != 0xffffffff) {
			controlsBackground = backgroundColor;
			LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
			if(music_controls != null)
				music_controls.setBackgroundColor(controlsBackground);
		}
		applyColor(foregroundColor);
	}

	/**
	 * Group id selects the action and item id carries the track index, which onContextItemSelected
	 * reads back: 6 info, 1 ringtone (needs telephony too), 2 notification sound, 3 alarm, 4
	 * share. An invalid index adds no entries at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				contextMenu.setHeaderTitle(item.title);
				MenuItem trackInfoItem = contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasTelephony()) {
				MenuItem ringtoneItem = contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundAllowed) {
				MenuItem notificationItem = contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundAllowed) {
				MenuItem alarmItem = contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				MenuItem shareItem = contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if(index >= 0) {
			playTrackAt(index);
			Analytics.logEvent("Audio", "Play", "Audio179836");
		}
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return interstitialAds.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Code 50 is the return from the write-settings screen. With the grant now present the
	 * remembered request continues with the storage step; without it the request is dropped.
	 * Example: group 1 on track 4 without the grant goes dialog, settings screen, here,
	 * requestStoragePermission(1, 4), then setRingtone(4, TYPE_RINGTONE).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			case 50: {
				if(canWriteSettings()) {
					if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play restarts the playlist's current index on the service; prev and next go through the
	 * service for the current playlist, and otherwise only move this playlist's cursor and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null) {
			switch(view.getId()) {
				case R.id.play: {
					if(audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Without a playlist, index 0 is sent.
						int index = playlist != null ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						Analytics.logEvent("Audio", "Play", "Audio179836");
					}
					break;
				}
				case R.id.pause: {
					if(audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop: {
					if(audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.prev: {
					if(isCurrentPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					} else if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if(isCurrentPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Toggles from the stored mode rather than from the playlist's field.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = loadShuffleMode();
					if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					Playlist.RepeatMode repeatMode = loadRepeatMode();
					switch(repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Dispatches context menu picks by group id. Groups 1 to 4 and 6 match
	 * onCreateItemContextMenu; 11 to 19 cover cache and playback actions. Each known group reports
	 * handled even when a feature flag or a missing object skips the work; -1 item ids and unknown
	 * groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int trackIndex = item.getItemId();
		if(trackIndex != -1) {
			int groupId = item.getGroupId();
			switch(groupId) {
				case 1: {
					// The ringtone, notification and alarm groups share one path: write-settings
					// check first, then storage permission, then setRingtone.
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					handled = true;
					break;
				}
				case 2: {
					if(notificationSoundAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					handled = true;
					break;
				}
				case 3: {
					if(alarmSoundAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					handled = true;
					break;
				}
				case 4: {
					if(shareAllowed) {
						Intent shareIntent = null;
						if(playlist != null) {
							AudioItem selectedAudioItem = playlist.getItem(trackIndex);
							if(selectedAudioItem != null) {
								String selectedDescription = describeTrack(selectedAudioItem);
								// Falls back to naming the app when the track text comes out
								// empty.
								if(selectedDescription.length() == 0) {
									selectedDescription = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, selectedDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				}
				case 6: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if(selectedItem != null) {
							boolean isLiveStream = selectedItem.type.isLiveStream();
							// onPrepareDialog reads this to choose how to fetch the info, so it
							// must be set before showDialog.
							pendingTrackItem = selectedItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}
				case 11: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// With the cache service bound the download starts directly; otherwise
							// an intent starts AudioCacheService, with AUTOPLAY true here and
							// false for group 12.
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							Analytics.logEvent("Audio", "Play", "Audio179836");
						}
					}
					handled = true;
					break;
				}
				case 12: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				}
				case 13: {
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				}
				case 14: {
					playTrackAt(trackIndex);
					Analytics.logEvent("Audio", "Play", "Audio179836");
					handled = true;
					break;
				}
				case 15: {
					playTrackAt(trackIndex);
					Analytics.logEvent("Audio", "Play", "Audio179836");
					handled = true;
					break;
				}
				case 16: {
					// Pause and stop act only when the picked row is the current track of the
					// playlist the service plays.
					if(audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
						if(isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
					break;
				}
				case 17: {
					if(audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
						if(isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;
				}
				// Rewind: the live track seeks to 0 and its cached progress resets; any other
				// track only has its cached progress reset, which needs the cache service.
				case 18: {
					if(audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
						if(isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				// Delete goes to the bound cache service or, without one, to AudioCacheService by
				// intent.
				case 19: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				}
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved UI state, then picks a
	 * playlist source: build from resources, request a load of the saved file, or wait for a
	 * manager job already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio179836_activity_title);

		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if(musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// recyclerView is assumed present; many later calls use it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True while a fetch was in progress or the info dialog was open.
			gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		reloadPending = false;
		// If the manager is already busy, its broadcast will deliver the playlist, so only the
		// expandable flag and the spinner are restored.
		if(!Audio179836_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179836_track_types, R.array.Audio179836_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved playlist up to 24 hours old (86,400,000 ms) is accepted; while
				// track info is shown or being fetched, the limit is 0.
				long savedMilliSec = !showingTrackInfo && !gettingTrackInfo ? (1000 * 60 * 60 * 24) : 0;
				loadPlaylistFile(savedMilliSec);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179836/playlist_555919_531164_179836";
				expander = expander.fromResources(this, R.array.Audio179836_track_files, R.array.Audio179836_track_titles, R.array.Audio179836_track_descriptions, R.array.Audio179836_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179836_track_types, R.array.Audio179836_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio179836_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(disp != null) {
			lastRotation = disp.getRotation();
		}
		// Sentinel colour, so the controls take their colours from the theme.
		applyColor(0xffffffff);
	}

	/**
	 * Id 2 is the info dialog filled in onPrepareDialog and id 3 the fetch progress; any other id
	 * goes to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch(id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so recreation does
								// not reopen the dialog.
								Audio179836.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio179836.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one and runs onPrepareDialog
						// again.
						if(Audio179836.this.trackInfoTask != null) {
							Audio179836.this.trackInfoTask.cancel(true);
							Audio179836.this.trackInfoTask = null;
							Audio179836.this.pendingTrackItem = null;
							Audio179836.this.removeDialog(3);
						}
					}
				});
				break;
			} default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	/**
	 * Share is shown as an action when enabled; refresh stays only when needRefreshAction is set,
	 * and a deferred spinner starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean handled = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressPending) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		handled = super.createOptionsMenu(inflater, menu);
		return handled;
	}

	/**
	 * Cancels any info fetch and the blink and drops the service reference; unbinding is left to
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if(blinkController != null) {
			blinkController.stop();
		}
		audioService = null;
	}

	/**
	 * Share uses the service's now-playing text and remote URI when prepared, else the playlist's
	 * current track, else the app name. Repeat entries need a playlist; shuffle entries leave
	 * handled false, so super also receives them. Refresh saves scroll state before rebuilding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.share: {
				handled = true;
				String text = "";
				if(audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The no-track message is never shared as a title.
					text = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ? getString(R.string.listening_to, title) : "";
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(text.length() > 0) {
							text = text + " ";
						}
						text += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeTrack(currentItem);
				}
				if(text.length() == 0) {
					text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio179836");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				handled = true;
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Id 2 fills each section of the info dialog and hides sections whose text is empty. Id 3
	 * starts the fetch for pendingTrackItem: live streams use MetadataFetchTask unless the URI
	 * equals lastBadHtml, assets hand their file descriptor to AssetInfoTask, other tracks use
	 * StreamInfoTask; a null item shows an error dialog instead.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null) {
							// Posted so the scroll applies after the text is laid out; before
							// layout the view has no height to scroll.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			final AudioItem item = pendingTrackItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					if(isNewTrackHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileUri = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set; for example
							// folder f and file a.mp3 give f/a.mp3.
							if(folderName != null && !"".equals(folderName))
								fileUri = folderName + "/" + fileUri;
							AssetFileDescriptor afd = getAssets().openFd(fileUri);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch(IOException ioe) {
							// An asset that cannot be opened still shows the dialog, only without
							// metadata.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				if(handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public final void run() {
								Audio179836.this.removeDialog(3);
								Audio179836.this.trackInfoTitle = "Track Info: Invalid metadata URL";
								Audio179836.this.trackInfoAlbum = "";
								Audio179836.this.trackInfoArtist = "";
								Audio179836.this.trackInfoYear = "";
								Audio179836.this.trackInfoShoutcast = "";
								Audio179836.this.trackInfoDescription = "Invalid metadata URL";
								Audio179836.this.trackInfoScrollY = 0;
								Audio179836.this.showingTrackInfo = true;
								Audio179836.this.showDialog(2);
							}
						});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = false;
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if(subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if(subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch(repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem menuItem = subMenu.findItem(itemId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	/**
	 * Request codes are the permission types. A grant sets the remembered track's sound and a
	 * denial does nothing; the pending fields clear in every case, including codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		switch(requestCode) {
			case 1: {
				if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, results);
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the manager's last status decides: EXPANDED reruns the expansion,
	 * SAVED reloads the file with a 24-hour limit, other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179836_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylistFile(1000 * 60 * 60 * 24);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here match those read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null) {
				// Taken from the live view, so the reopened dialog shows the same part of the
				// description.
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service unless it is bound or a bind is pending, registers each of the three
	 * receivers once, and refreshes controls. The bind uses the START action with player type 0.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, statusIntentFilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}
		if(playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerAppReceiver(playlistReceiver, playlistIntentFilter);
		}
		updateControls();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist when the manager is idle, cancels the cache
	 * pass, unbinds and resets bindRequested so the next onStart binds again, unregisters
	 * receivers, drops cached views and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Audio179836_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleText = null;
		seekBar = null;
		hideProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * the stored modes and reconcile it with the service's playlist; LOADED also saves and
	 * refreshes controls, while EXPANDED ends the spinner. NOT_LOADED falls back to expanding, and
	 * an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so it compares the service with the
				// previous playlist.
				boolean autoplay = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist result = Audio179836_PlaylistManager.getCurrentPlaylist();
				if(result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if(audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// the loaded playlist replaces the service's one only when both describe the same playlist
						boolean samePlaylist = true;
						if(servicePlaylist != null) {
							Playlist.prepare();
							if(!servicePlaylist.matches((Object)playlist)) {
								samePlaylist = servicePlaylist.isSameAs(playlist);
								if(samePlaylist) {
									int currentIndex = servicePlaylist.getCurrentIndex();
									// Example: the service's index is 4, but its current item no
									// longer sits at 4 in its own list; the item is searched in
									// the new playlist with indexOf, then indexOfUri, and a hit at
									// 7 sets index 7. A miss leaves -1, which isValidIndex
									// rejects, so the index stays as it was.
									if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
										AudioItem currentItem = audioService.getCurrentItem();
										currentIndex = -1;
										if(currentItem != null) {
											currentIndex = playlist.indexOf(currentItem);
											if(currentIndex == -1) {
												currentIndex = playlist.indexOfUri(currentItem.uri);
											}
										}
									}
									if(playlist.isValidIndex(currentIndex)) {
										playlist.setCurrentIndex(currentIndex);
									}
								}
							}
							if(samePlaylist) {
								// The player state follows the service only when both describe the
								// same playlist.
								playlist.playerState = audioService.getState();
							}
						}
						if(samePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
						}
					}
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Written back to the file right away, so a later load sees the reconciled
					// state.
					savePlaylist();
					if(autoplay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if(audioService != null && isCurrentPlaylist()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							if(blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoplay = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist result = Audio179836_PlaylistManager.getCurrentPlaylist();
				if(result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if(audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// the expanded playlist replaces the service's one only when both describe the same playlist
						boolean samePlaylist = true;
						if(servicePlaylist != null) {
							Playlist.prepare();
							if(!servicePlaylist.matches((Object)playlist)) {
								samePlaylist = servicePlaylist.isSameAs(playlist);
								if(samePlaylist) {
									int currentIndex = servicePlaylist.getCurrentIndex();
									if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
										AudioItem currentItem = audioService.getCurrentItem();
										currentIndex = -1;
										if(currentItem != null) {
											currentIndex = playlist.indexOf(currentItem);
											if(currentIndex == -1) {
												currentIndex = playlist.indexOfUri(currentItem.uri);
											}
										}
									}
									if(playlist.isValidIndex(currentIndex)) {
										playlist.setCurrentIndex(currentIndex);
									}
								}
							}
							if(samePlaylist) {
								playlist.playerState = audioService.getState();
							}
						}
						if(samePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
						}
					}
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if(autoplay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideProgress();
			} else if("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev531164.app555919.Audio179836.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING: {
							hideProgress();
						}
					}
				}
			}
		}
	}

	/**
	 * Both actions reach empty branches, so neither broadcast changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver() { super(); }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Listener for live-stream metadata: results go to showTrackInfo, which posts to the UI
	 * thread, and status reports may record lastBadHtml.
	 */
	static final class TrackInfoLoadListener implements TrackInfoListener {
	    final AudioItem item;

	    final Audio179836 activity;
	    TrackInfoLoadListener(Audio179836 activity, AudioItem audioItem) {
	        this.activity = activity;
	        this.item = audioItem;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata trackMetadata) {
	        this.activity.showTrackInfo(this.item, trackMetadata);
	    }

	    public final void onStatus(String html, int statusCode) {
	        switch (statusCode) {
	            default: {
	                return;
	            }
	            // Only status codes -3 and -1 store the html as lastBadHtml; every other code is
	            // ignored.
	            case -3: 
	            case -1: {
	                // isNewTrackHtml compares stream URIs with this value, so a track whose URI
	                // equals it is shown next time without a fetch.
	                this.activity.lastBadHtml = html;
	            }
	        }
	    }
	}

	/**
	 * Listener for the asset and stream info tasks. It fills title, artist, album and year and
	 * opens the dialog directly, so it must be called on the UI thread; null metadata leaves those
	 * three fields blank, and the description comes from the item.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
	    final AudioItem item;

	    final Audio179836 activity;
	    TrackInfoCallback(Audio179836 activity, AudioItem audioItem) {
	        this.activity = activity;
	        this.item = audioItem;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata mediaMetadata) {
	        this.activity.removeDialog(3);
	        this.activity.trackInfoTitle = this.item.title;
	        if (mediaMetadata != null) {
	            this.activity.trackInfoArtist = mediaMetadata.artist;
	            this.activity.trackInfoAlbum = mediaMetadata.album;
	            this.activity.trackInfoYear = mediaMetadata.year;
	        } else {
	            this.activity.trackInfoArtist = "";
	            this.activity.trackInfoAlbum = "";
	            this.activity.trackInfoYear = "";
	        }
	        this.activity.trackInfoShoutcast = "";
	        this.activity.trackInfoDescription = this.item.description;
	        this.activity.showingTrackInfo = true;
	        this.activity.showDialog(2);
	        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	    }
	}

	/**
	 * Runnable that shows the info dialog with only the item's title and description and logs an
	 * asset descriptor error.
	 */
	static final class Audio179836$18
	implements Runnable {
	    final AudioItem item;

	    final Audio179836 activity;
	    Audio179836$18(Audio179836 activity, AudioItem audioItem) {
	        this.activity = activity;
	        this.item = audioItem;
	    }

	    @Override
	    public final void run() {
	        this.activity.removeDialog(3);
	        this.activity.trackInfoTitle = this.item.title;
	        this.activity.trackInfoArtist = "";
	        this.activity.trackInfoAlbum = "";
	        this.activity.trackInfoYear = "";
	        this.activity.trackInfoShoutcast = "";
	        this.activity.trackInfoDescription = this.item.description;
	        this.activity.showingTrackInfo = true;
	        this.activity.showDialog(2);
	        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	/**
	 * Runnable that closes the progress dialog and tells the user the track info is unavailable.
	 */
	static final class Audio179836$19
	implements Runnable {
	    final Audio179836 activity;
	    Audio179836$19(Audio179836 activity) {
	        this.activity = activity;
	    }

	    @Override
	    public final void run() {
	        this.activity.removeDialog(3);
	        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
