/*
 * Runs a screen that lists audio tracks and controls their playback. It does so by binding to
 * AudioService, reading cache state from AudioCacheService, and asking the
 * Audio179810_PlaylistManager service to load, expand and save the playlist through intents, then
 * listening for that service's result broadcasts. onCreate either builds the playlist straight
 * from resource arrays or asks the manager for it. onStart binds the audio service and registers
 * three broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. The
 * `playlist` field, the `audioService` reference and the shuffle and repeat modes kept in a named
 * SharedPreferences file are shared by every path. Track details are fetched in two steps: a
 * progress dialog starts a background task, and the task's callback fills the trackInfo fields and
 * opens the details dialog.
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
import android.media.MediaMetadataRetriever;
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
import com.mivorio.dev531164.app555919.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555919.Playlist.RepeatMode;
import com.mivorio.dev531164.app555919.Playlist.ShuffleMode;
import com.mivorio.dev531164.app555919.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev531164.app555919.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audio179810 extends MivorioActivity implements ContextMenuListener, ItemClickListener, View.OnClickListener {
    /**
     * Holds the last text passed to setTrackTitle. It is saved in the instance state, and the
     * receiver compares it with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;
	
	private Playlist playlist;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean reloadPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable and survives recreation through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager. It gates the saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private PlaylistLoader playlistLoadingCallback;
	int appNameId = -1;

	private static boolean firstLaunch = true;
	/**
	 * Static, so it is shared by every instance of this activity. shouldShowAds consults it.
	 */
	private static AdHelper activityHelper = new AdHelper();
	
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect. onStop unbinds only when
	 * this is set, so a bind that never connected is not unbound.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
	 * while a connection is still pending. onStop clears it together with audioServiceBound.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu does not exist yet or has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu existed.
	 * onCreateOptionsMenu replays it, and it is carried across recreation under the
	 * StartProgressWhenActionReady key.
	 */
	private boolean refreshSpinning;
	private boolean retainingConfig;
	private PlayerType playerType = PlayerType.STREAM;
	
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Ids passed to showDialog. onCreateDialog builds the matching dialog and onPrepareDialog
	 * fills it each time it is shown.
	 */
	private static final int METADATA_DIALOG = 2;
	private static final int GETTING_METADATA_DIALOG = 3;
	
	/**
	 * Placeholder tints that applyThemeColors overwrites in onCreate. normalColor marks controls
	 * as active and accentColor marks them as inactive.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	
	/**
	 * These flags decide which entries onCreateItemContextMenu adds. onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * These values are handed to requestPermissions as the request code. Being 1 to 3, they arrive
	 * back in onRequestPermissionsResult as the matching *_PERMISSION_REQUEST case.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult recognises the return
	 * from that screen by it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	
	/**
	 * Carry a ringtone request across the permission dialogs and the settings screen; -1 means
	 * nothing is pending. Every path that finishes or abandons the request resets both fields to
	 * -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * The cache service reference comes from cacheServiceConnection. A null value makes the
	 * context-menu actions fall back to sending intents to AudioCacheService.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * The running cache check task. onStop cancels it, so its onPostExecute never touches the
	 * adapter after the screen stops.
	 */
	private CacheUpdateTask cacheTask;
	
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible, which makes it blink.
	 * The blinker is started when playback pauses and stopped on play, stop and prepare, and each
	 * stop forces the label back to VISIBLE.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Created on the activity's thread. Task callbacks post their dialog and toast work through
	 * it.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * The inflated details dialog content. onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the details dialog is meant to be visible. It is saved across recreation, and
	 * onCreate passes a max age of 0 to loadPlaylist when it is set.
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
	 * The track whose details are being fetched. It is parcelled into the instance state, so a
	 * recreated activity knows a request was in flight.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. The progress dialog's cancel listener cancels it, and so does
	 * onDestroy.
	 */
	Cancellable infoTask;
	/**
	 * The last response that TrackInfoLoadListener.onError recorded for codes -1 and -3.
	 * isNewBadHtml compares a track URI against it. It is volatile because that callback may run
	 * off the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the previous one.
	 */
	private Toast toast = null;
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Builds the share text for one item as "title (album, artist, year)", listing only the
	 * non-empty parts and adding the URI for remote items. For example, title "Song", album "A",
	 * no artist, year "1999" and a local item give "Song (A, 1999)". An item without a title falls
	 * back to its URI, and a null item gives empty text. Either way the result is wrapped in the
	 * listening_to string resource.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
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
				
				// A remote item also gets its URI, separated by a space, so the shared text points
				// at the stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		// The text is never returned bare; it is always formatted into listening_to, even when it
		// is empty.
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Asks the playlist manager to read the saved playlist file if it is no older than
	 * requestedAge milliseconds. Callers pass 0 or 86400000, which is 24 × 60 × 60 × 1000 ms, one
	 * day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long requestedAge) {
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.action.LOAD", null, this, Audio179810_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179810_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", requestedAge);
		startService(playlistIntent);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Checks the cache records of every playlist track in the background and returns Boolean.TRUE
	 * when it changed any record. The activity field must be set before execute, because
	 * doInBackground reads the playlist and both services through it. onPostExecute then repaints
	 * the list on the main thread.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio179810 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			
			if (playlist != null && cacheService != null) {
				// When caching is disabled, cachedFile below stays null, so exists is false and
				// every saved record is marked unsaved.
				boolean removeIfMissing = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				// With a bound audio service, playback status is reconciled as well. Without one,
				// the else branch only checks saved files.
				if (activity.audioService != null) {
					boolean isOurPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					// The service's current item counts only when the service plays this same
					// playlist; otherwise an empty item is used.
					final AudioItem currentTrack = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						// The loop checks for cancellation on each track, so a cancel from onStop
						// stops it between tracks.
						if (isCancelled()) {
							break;
						}
						
						final AudioItem track = playlist.getItem(i);
						if (track != null) {
							final String uri = track.uri;
							final boolean isCurrentTrack = track.matches(currentTrack);
							if (cacheService.contains(uri)) {
								final CacheItem item = cacheService.getItem(uri);
								File cachedFile = null;
								// A record flagged as saved whose file is missing, or whose path
								// was never checked, loses the flag. This is what sets modified.
								if (item.saved) {
									if (removeIfMissing && cacheService != null && uri != null && uri.length() > 0) {
										cachedFile = new File(cacheService.getPath(uri));
									}
									boolean exists = cachedFile != null && cachedFile.exists();
									if (!exists) {
										cacheService.setSaved(uri, false); 
										modified = true;
									}
								}
								CacheState state = item.state;
								// Tracks left QUEUED are handed to the downloader again only when
								// auto download is on and the track is downloadable and not a live
								// stream.
								if (resumeQueued && state == CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										cacheService.download(track.uri, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// A PLAYING or STREAMING status on any track other than the
									// one the service is actually playing is stale, so it is reset
									// to STOPPED.
									if (!isOurPlaylist || !isCurrentTrack) {
										cacheService.setStatus(uri, CacheState.STOPPED);
										modified = true;
									}
								}
							}
							
							// The current track's status is written from the live service state:
							// STREAMING or PLAYING while playing, PAUSED when paused. A stopped
							// service leaves it as it is.
							if (isOurPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheState.STREAMING);
										modified = true;
									} else {
										cacheService.setStatus(uri, CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService.setStatus(uri, CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the saved-file check runs, with the same rule
					// that an unchecked path counts as missing.
					final int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						
						final AudioItem track = playlist.getItem(i);
						if (track != null) {
							final String uri = track.uri;
							if (cacheService.contains(uri) && cacheService.getItem(uri).saved) {
								boolean exists = false;
								if (removeIfMissing && cacheService != null && uri != null && uri.length() > 0) {
									exists = new File(cacheService.getPath(uri)).exists();
								}
								if (!exists) {
									cacheService.setSaved(uri, false); 
									modified = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			// The repaint is skipped when the task was cancelled or nothing changed. It also needs
			// both the list view and its adapter to exist.
			if (!isCancelled() && modified && activity.recyclerView != null) {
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
	 * Handles the playlist manager's result broadcasts. Load and expand results replace
	 * `playlist`, reapply the stored modes, hand the list to the audio service and repaint.
	 * NOT_LOADED triggers an expansion, and ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist manager service is sending us the playlist
				boolean pushToService = true;
				// The loaded list is pushed to the service only when a service exists and it
				// either has no playlist or already plays this one. That way a load does not
				// replace a list the service is playing.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					pushToService = false;
				}
				// The modes are read before the field is replaced and then written onto the new
				// object, so the stored user choices win over whatever the file contained.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loaded = Audio179810_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// mergeServicePlaylist runs before refreshList, so the adapter receives a list
					// whose current index has already been aligned with the service.
					mergeServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The freshly loaded list is saved back through the manager straight away.
					savePlaylist();

					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					// A paused service restarts the time blinker when it is playing this list,
					// just as onServiceConnected does.
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist manager service couldn't find a playlist
				requestPlaylistExpand();
			} else if ("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist manager service is sending us the playlist
				boolean pushToService = true;
				// The same push rule as for a load. This branch does not save, because
				// requestPlaylistExpand already asks the manager to save after expanding.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					pushToService = false;
				}
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Audio179810_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist manager is telling us that we asked it to save
				// a playlist and it is done
			} else if ("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred
				String statusString = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name the enum does
					// not contain.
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
	 * Reacts to the audio service's broadcasts. Every action is ignored unless the service is
	 * playing the playlist this activity shows, so another list's playback does not move this seek
	 * bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					// The sound service is telling us about a state change
					String stateStr = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra is ignored.
					if (stateStr == null) {
						return;
					}
					PlaybackState state;
					try {
						state = PlaybackState.valueOf(stateStr);
					} catch (IllegalArgumentException e) {
						return;
					}
					// Each state sets the play/pause buttons and the blinker. Stopped and
					// Preparing also reset the seek bar and the time label to 0:00.
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (progressBlinker != null && timeCurrentView != null) {
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;
						case Stopped:
							// onStop nulls seekBar, so it is looked up again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (progressBlinker != null && timeCurrentView != null) {
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							// When playback stops, the title is blanked unless it already shows
							// the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressBlinker != null && timeCurrentView != null) {
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						default:
							break;
					}
					
					// Every state change repaints the rows, so each row's playing indicator
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
					// The sound service is telling us about a position change 
					if (seekBar != null) {
						// The position uses the same unit as the seek bar's maximum, which
						// updateSeekBar takes from audioService.getDuration().
						int pos = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Non-empty text that arrives while the service is
					// stopped is blanked, unless the title currently shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					
					setTrackTitle(text);
				} else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
					// The sound service is telling us the track has changed 
				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					// The sound service is telling us an error occurred 
					String status = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (status != null) {
						setTrackTitle(status);
					}
				}
			}
		}
	}
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Connects the activity to AudioService. The binder holds a reference to the service, which is
	 * read through serviceRef.get().
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// After this the seek bar can read the duration and position, and a paused service
			// restarts the blinker.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			updateSeekBar();
			if (audioService.getState() == PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this activity's list.
				// Autoplay is turned off, so nothing starts just because of the bind.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both lists are the same, the activity adopts the service's object and
					// hands it to the adapter. From then on index changes made by the service show
					// up in the list.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				
				// A pending reload starts the first track once the service is available.
				if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

        @Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; onStop checks it before unbinding.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the cache service from the binder the same way the audio connection does, then
			// passes it this activity's cache file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
		    audioCacheService.requestPlay("Audio179810_cache.dat");
		}

        @Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and the loading callback when the cache service goes away.
			cacheServiceBound = false;
			playlistLoadingCallback = null;
		}
    };

    /**
     * True only when a service exists, a playlist exists, and the service's playlist is the same
     * as this one. Most of the UI updates check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and playback state where the playlists match.
	 */
	private void mergeServicePlaylist(Playlist result) {
		// Does nothing without a service or a result. Without a service playlist, result is pushed
		// as is.
		if (audioService != null && result != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// This compares against the `playlist` field. Both callers assign the result to
				// that field first, so it is the same as comparing with result. A list already in
				// the same order needs no index repair, and only the player state is copied.
				if (!serviceList.hasSameOrder(playlist)) {
					if (!serviceList.isSameAs(result)) {
						// A different playlist returns before setPlaylist, so the service keeps
						// the list it is playing.
						return;
					}
					// The service list's index is trusted only if it still points at the service's
					// current item. Otherwise the item is looked up in result by object, and then
					// by URI. For example, if the current item sits at index 2 in the old order
					// and index 5 in result, indexOf returns 5.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = result.indexOf(currentTrack);
							if (index == -1) {
								index = result.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found (-1) fails isValidIndex, so result keeps its own current
					// index.
					if (result.isValidIndex(index)) {
						result.setCurrentIndex(index);
					}
				}
				
				// result takes over the service's playback state, so the rows show the right
				// status once the list is swapped in.
				result.playerState = audioService.getState();
			}
			// The service always ends up holding result here, and its retry counter is reset.
			audioService.setPlaylist(result);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException; the callers in this class pass only
	 * those three.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		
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
	
	/**
	 * True only for a non-null value that differs from the last recorded failure. Callers pass a
	 * track URI, so a live stream whose fetch last failed is not queried again.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * On API 23 and later, Settings.System.canWrite decides. Earlier versions have no runtime
	 * grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true; // assume true if this check is not implemented (prior to Android API 23)
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * A device reports no telephony only when TelephonyManager returns PHONE_TYPE_NONE. A missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true; // assume true if this check is not implemented
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false; 
			}
		}
		
		return hasTelephony;
	}
	
	/**
	 * type is one of the REQUEST_CODE_SET_* values and index is a playlist position. Both are
	 * stored first so the dialogs and onRequestPermissionsResult can finish the request later.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		
		// With WRITE_EXTERNAL_STORAGE already granted, the ringtone is set at once and the pending
		// pair is cleared. Otherwise the user is asked and the result comes back through
		// onRequestPermissionsResult.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        // When Android says a rationale should be shown, the explanation dialog runs first.
	        // Only its OK button issues the real request.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            showConfirmDialog(getString(R.string.file_save_permission_request), 
            			new DialogInterface.OnClickListener() {
		                	@Override
		                	public final void onClick(DialogInterface dialog, int which) {
		                		// showConfirmDialog gives both buttons this one listener, so
		                		// `which` tells them apart. Anything but OK abandons the request.
		                		switch (which) {
		    	        			case DialogInterface.BUTTON_POSITIVE:
		    	        				// Request the permission again.
		    	        		        ActivityCompat.requestPermissions(Audio179810.this,
		    	        		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	        		                pendingRequestCode);
		    	        				break;
	    	        			case DialogInterface.BUTTON_NEGATIVE:
	    	        				pendingRequestCode = -1;
	    	        				pendingTrackIndex = -1;
	    	        				break;
	        			    	default:
	        			    		pendingRequestCode = -1;
	        			    		pendingTrackIndex = -1;
	        			    		break;
		                		}
		                	}
	                	},
            			new DialogInterface.OnCancelListener() {
		                	@Override
		                	public final void onCancel(DialogInterface dialog) {
		                		pendingRequestCode = -1;
		                		pendingTrackIndex = -1;
		                	}});
	        } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
	            
	            // The callback method gets the result of the request.
	        }
		} else {
			// A type outside the three codes does nothing, but it still clears the pending pair.
			switch (type) {
 			case REQUEST_CODE_SET_RINGTONE:
 				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
 				break;
 			case REQUEST_CODE_SET_NOTIFICATION:
 				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
 				break;
 			case REQUEST_CODE_SET_ALARM:
 				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
 				break;
 	        default:
 	        	break;
 			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Null or empty messages are ignored. The one Toast is created lazily, and later calls only
	 * swap its text.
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
	 * The first argument is the request code and the second the track position, which is the order
	 * the callers pass them. They land in pendingRequestCode and pendingTrackIndex respectively.
	 */
	private void requestWriteSettingsPermission(int index, int type) {
		pendingRequestCode = index;
		pendingTrackIndex = type;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
    			new DialogInterface.OnClickListener() {
                	@Override
                	public final void onClick(DialogInterface dialog, int which) {
                		switch (which) {
    	        			// OK opens the system screen where the user grants this package
    	        			// permission to change settings. Its result returns to
    	        			// onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
    	        			case DialogInterface.BUTTON_POSITIVE:
    	        				// Launch settings.
        				        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        				        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
        				        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
    	        				break;
	    	        		case DialogInterface.BUTTON_NEGATIVE:
	    	        			// No problem. Reset pending info.
	    	        			pendingRequestCode = -1;
	    	        			pendingTrackIndex = -1;
	    	        			break;
		        			default:
		        				pendingRequestCode = -1;
		        				pendingTrackIndex = -1;
		        				break;
                		}
                	}
            	},
    			new DialogInterface.OnCancelListener() {
                	@Override
                	public final void onCancel(DialogInterface dialog) {
                		pendingRequestCode = -1;
                		pendingTrackIndex = -1;
                	}});
	}
	
    /**
     * Returning from the write-settings screen with the grant continues with the storage
     * permission for the saved request. Without the grant, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
    		if (canWriteSettings()) {
    			// Both values must still be set; position 0 is valid, so only -1 means none.
    			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
    				requestStoragePermission(pendingRequestCode, pendingTrackIndex);
    			}
    		} else {
	        	pendingRequestCode = -1;
	        	pendingTrackIndex = -1;
    		}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Syncs the seek bar and time labels with the service. The view is looked up again on every
	 * call because onStop nulls it. The bar is enabled only while the service plays this playlist.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's maximum is the track duration, so progress values and positions
					// from the service share one scale.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 means the service has none, so the bar shows 0 and the
					// label 0:00. A duration of -1 is treated the same way.
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					// While playing, seekUpdater is scheduled one second out and keeps
					// rescheduling itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek the service, and only when it plays this
				// list. Changes made by the code or by broadcasts just move the bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
		            public final void onStopTrackingTouch(SeekBar seekBar) {
		            }
	
					@Override
		            public final void onStartTrackingTouch(SeekBar seekBar) {
		            }
	
					@Override
		            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
		            }
				});
				// audioService is non-null here because the branch checked it.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/***
	 * Start seekbar animation 
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs every 1000 ms while the service is playing and stops rescheduling once it is
			// not. It does nothing after the service reference or the seek bar is cleared.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// An unknown position (-1) is passed to the seek bar as is, while the label
					// shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The label is found lazily and cached. A missing view makes the call a no-op.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * Shuffle shows normalColor to mark it as on. Sequential and any other mode show the shuffle
	 * icon in accentColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next call replaces this filter, so ALL_TRACKS ends up tinted
					// normalColor, like ONE_TRACK.
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist and the icon. It then persists the mode with
	 * commit(), which writes synchronously, so getRepeatMode sees it at once.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		// The file named here is shared with getRepeatMode, getShuffleMode and setPlaylistMode,
		// and holds the REPEAT_MODE and PLAYLIST_MODE keys.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The stored PLAYLIST_MODE wins and defaults to SEQUENTIAL when absent. Enum.valueOf throws
	 * for a stored name that is not a ShuffleMode.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		// Reached only if getSharedPreferences returned null. The order is then the playlist, the
		// service, and finally SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode, for REPEAT_MODE with a default of OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Shuffles this playlist first, then the service's list only if its order still differs. When
	 * both fields hold the same object, the first shuffle already makes the orders equal and the
	 * list is not shuffled twice.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		
		// Switching to SEQUENTIAL only changes the mode field; neither list is reordered here.
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The static helper decides, with "none" as its second argument.
	 */
	@Override
	protected final boolean shouldShowAds() {
		boolean shouldShow = activityHelper.isEnabled(this, "none");
		
		return shouldShow;
	}
	
	/**
	 * Sets normalColor from the argument, or from the toolbar theme's text colour when it is -1.
	 * accentColor is then derived from normalColor through the theme's inactive colour and falls
	 * back to normalColor when there is no toolbar theme. Finally both are applied to the
	 * controls.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
	    		normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			normalColor = color;
		}

		// Shuffle and repeat start in accentColor. updateShuffleIndicator and
		// updateRepeatIndicator later switch them to normalColor when active.
		accentColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}
		
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(normalColor);
		}
		
		TextView currText = (TextView)findViewById(R.id.time_current);
		if (currText != null) {
			currText.setTextColor(normalColor);
		}
		
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(normalColor);
		}
	}
	
    @Override
	protected final void applyThemeColors(int barColor, int color) {
		// A barColor of -1 leaves the controls' background as it is.
		if (barColor != -1) {
			toolbarColor = barColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(color);
	}

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public final String[] getActivityClasses() {
    	// Returns the class list from the activity_000_classes array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	/**
	 * With the menu item present, its action view is replaced by an indeterminate spinner.
	 * Otherwise the request is stored in refreshSpinning for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	
	/**
	 * Clears the spinner and the stored request, so a later menu creation does not show it again.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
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
	 * Both buttons share buttonListener. Dismissing the dialog without a button goes to
	 * cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }

	/**
	 * Pause is shown only while playing this activity's playlist. In every other case play is
	 * shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean ourPlaylist = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ourPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ourPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Inflates the playback controls, wires the buttons and the list, and restores the saved
	 * state. It then gets a playlist either directly from resources or through the playlist
	 * manager.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Audio179810_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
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
		
		// The layout is expected to contain the recycler; the next line uses it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		boolean expanding = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pending item means a details request was in flight. expanding then
			// forces a fresh load below.
			if (pendingItem != null) {
				expanding = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text, which also sets statusText again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		reloadPending = false;
		
		// Does nothing new while the manager is already loading or expanding, so a recreated
		// activity does not start a second request.
		if (!Audio179810_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio179810.this, R.array.Audio179810_track_types, R.array.Audio179810_track_files);
            // NOTE: even though the playlist is expandable, it may have been expanded already and saved
            if (playlistExpandable) {
            	// The max age is 0 when restoring a details request or an open details dialog, and
            	// one day (86400000 ms) otherwise. For example, a normal first start accepts a
            	// saved file up to 24 hours old.
            	needRefreshAction = true;
            	loadPlaylist(expanding || showingTrackInfo ? 0L : 86400000L);
            } else {
		        // treat the track list as the playlist
		        PlaylistExpander expander = new PlaylistExpander(this);
		    	// A plain track list becomes the playlist right away from the file, title,
		    	// description and type arrays, with the stored shuffle and repeat modes.
		    	expander.path = "Audio179810/playlist_555919_531164_179810";
		    	expander = expander.fromResources(this, R.array.Audio179810_track_files, R.array.Audio179810_track_titles, R.array.Audio179810_track_descriptions, R.array.Audio179810_track_types);
		    	expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
		        expander.activityClassName = getClass().getName();
		        playlist = expander.build();
		        
		        refreshList();
            }
		} else {
			// While the manager is busy, the flags are computed only on a fresh start, because a
			// restore already read them from the bundle.
			if (savedInstanceState == null) {
	            needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio179810.this, R.array.Audio179810_track_types, R.array.Audio179810_track_files);
			}

			// Only expansion shows the spinner; a plain load does not.
			if (Audio179810_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
        
		// The hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
        
        // -1 takes colours from the toolbar theme.
        applyThemeColors(-1);
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}
	
	/**
	 * Checks the menu entries that match the stored modes each time the menu is shown. Any shuffle
	 * mode other than SEQUENTIAL checks shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				MenuItem modeItem = null;
				switch (repeatMode) {
					case OFF:
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						modeItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						modeItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When showShareAction is set, share is forced into the action bar with its icon;
		// otherwise it is removed.
		if (showShareAction) {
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
		
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The result comes from the base class's createOptionsMenu.
		return super.createOptionsMenu(menuInflater, menu);
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
	 * the listIndex that savePlaybackState stored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179810));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			
			// A pending reload starts track 0 only when the service is stopped, or paused on
			// another list. It is cleared either way.
			if (reloadPending && playlist != null && audioService != null) {
				boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
					playTrack(0);
				}
				reloadPending = false;
			}
		}
	}
	
	/**
	 * The group id chooses the action and the item id carries the row position, which
	 * onContextItemSelected reads back. The groups added here are 6 (details), 1 (ringtone), 2
	 * (notification), 3 (alarm) and 4 (share).
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// The details entry exists only for a non-null item.
				contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, since setAsRingtone refuses ringtones on
			// devices without it.
			if (showRingtoneOption && hasTelephony()) {
				contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist that carries the path, the modes and this class
	 * name. It then passes the resource array ids so the manager can expand the tracks.
	 */
	private void requestPlaylistExpand() {
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179810_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
    	expander.path = "Audio179810/playlist_555919_531164_179810";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
		Audio179810_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179810_track_files);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179810_track_titles);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179810_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179810_track_types);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179810_playlist.json");
		// The manager saves the expanded list itself. Its result arrives as PLAYLIST_EXPANDED or
		// ERROR.
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshProgress();
	}
	
	/**
	 * statusText is updated even when the view is missing, so it can be saved and restored.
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
	 * Moves this playlist's current index, pushes the list to the service and starts the play
	 * action with the track index. Nothing is sent when the adapter has no item at that position
	 * or no service is bound.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		// The list view is required here; the adapter supplies the item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    		playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", track);
	    		startService(playIntent);
	    		// Dropping the cached title view makes the next setTrackTitle look it up again.
	    		trackTitleView = null;
	    		// If the service is not yet bound, it is bound now, and onServiceConnected updates
	    		// the seek bar. Otherwise the seek bar is updated at once.
	    		if (!audioServiceBound) {
	    			bindRequested = true;
	    			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    		} else {
	    			updateSeekBar();
	    		}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// A prepared service supplies the title and, for a remote track, the URI. Otherwise
			// the playlist's current item is used. A title equal to no_track and no URI leave the
			// text empty, which falls back to the app name.
			case R.id.share : {
		        String text = "";
		        if (audioService != null && audioService.isPrepared()) {
		        	String title = audioService.getNowPlayingText();
		            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		            	text = getString(R.string.listening_to, title);
		            }
		        	AudioItem currTrack = audioService.getCurrentItem();
		            if (currTrack != null && currTrack.isRemote()) {
		            	if (text.length() > 0) {
		            		text += " ";
		            	}
		            	text += currTrack.uri;
		            }
		        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
		        	AudioItem currentItem = playlist.getCurrentItem();
		            text = getNowPlayingText(currentItem);
		        }
		        
		        if (text.length() == 0) {
		        	text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
		        }
		        
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
		    	
		    	handled = true;
				break;
			}
			case R.id.refresh :
				// The list position and player state are saved before the expansion replaces the
				// playlist.
				savePlaybackState();
				
				requestPlaylistExpand();
				Analytics.logEvent("Audio", "Refresh", "Audio179810");
		        Analytics.logEvent("Audio", "Refresh", null);
				
				handled = true;
				break;
			// This entry always shows the no_current_track message.
			case R.id.goto_current_track :
				Toast.makeText(Audio179810.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;

			// handled stays false for both shuffle entries, so super.onOptionsItemSelected also
			// runs for them.
			case R.id.shuffle_mode_on :
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off :
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat entries act only when a playlist exists. Otherwise the item falls through
			// to the superclass.
			case R.id.repeat_mode_off :
			    if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
			    	
					handled = true;
			    }
				break;
			case R.id.repeat_mode_single :
			    if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
			    	
					handled = true;
			    }
				break;
			case R.id.repeat_mode_all :
			    if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
			    	
					handled = true;
			    }
				break;
			case R.id.stop :
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
		        break;
			default :
		        break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Only expandable playlists are refreshed here. A status of EXPANDED expands again, and a
	 * status of SAVED reloads a file up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio179810_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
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
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the activity is being recreated for a configuration change. onPause resets
    	// it.
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the list position, the player state and the current track to
     * SharedPreferences with commit().
     */
    private void savePlaybackState() {
		int lastIndex = -1;
		
		if (layoutManager != null) {
			// The first fully visible row is stored as listIndex so refreshList can scroll back to
			// it. -1, which means no row is fully visible, is stored as 0.
			lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (lastIndex == -1) {
        		lastIndex = 0;
        	}
        	
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastIndex);
					if (playlist != null) {
						// The player state and current track index are stored only when a playlist
						// exists; lastIndex is reused for the track index.
						editor.putString("playerState", playlist.playerState.name());

						lastIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", lastIndex);
					}
					editor.commit();
				}
			}
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Every key written here is read back under the same name in onCreate.
        if (pendingItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so a restored details dialog opens at
        // the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
	protected void onResume() {
    	super.onResume();
    }

    @Override
	protected void onPause() {
        super.onPause();

        // The position is saved on every pause, not only when the activity finishes.
        savePlaybackState();
        
		retainingConfig = false;
	}

    @Override
	protected void onStart() {
		super.onStart();
		
		// Reads the player type preference on each start.
		playerType = PodcastPreferences.getPlayerType(Audio179810.this);
		
		// Binding starts only when no connection exists and none is pending. The intent does not
		// start playback; it uses the START action with player type 0.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered through registerAppReceiver only if absent.
		// onStop unregisters it and nulls the field, so start and stop stay paired.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// The seek bar is synced on every start, using whatever service state is already known.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Audio179810_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling stops the check loop between tracks and skips its repaint.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Both bind flags are cleared, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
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
		
		// Cached views are dropped, and setTrackTitle and updateSeekBar look them up again later.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
		// A running details fetch is cancelled, and the blinker stops so it no longer touches the
		// label.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
        
        // The service reference is cleared last, which silences any late callbacks that check it.
        audioService = null;
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	boolean handled;

		// The item id is the playlist position stored by onCreateItemContextMenu. -1 goes straight
		// to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			// The group id picks the action: 1–3 set a sound, 4 shares, 6 shows details, 11–13 and
			// 19 handle cache downloads, 14–15 play, 16 pauses, 17 stops and 18 restarts.
			switch (item.getGroupId()) {
				case 3 :
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
						}
					}
					break;
				// Downloads without autoplay. Without a bound cache service, the request is sent
				// to AudioCacheService as an intent instead.
				case 12 :
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null && audioItem.isDownloadable()) {
			            	if (!audioItem.type.isLiveStream()) {
				            	if (audioCacheService != null) {
				            		audioCacheService.download(audioItem.uri, false, false);
				            	} else {
				            		Intent downloadIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            		downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
				            		downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
				        			startService(downloadIntent);
				            	}
			            	}
			            }
					}
					break;
				// Same as group 12, but with autoplay on in both paths.
				case 11 :
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null && audioItem.isDownloadable()) {
			            	if (!audioItem.type.isLiveStream()) {
				            	if (audioCacheService != null) {
				            		audioCacheService.download(audioItem.uri, false, true);
				            	} else {
				            		Intent downloadIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            		downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
				            		downloadIntent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
				        			startService(downloadIntent);
				            	}
					            
					    		Analytics.logEvent("Audio", "Play", "Audio179810");
			            	}
			            }
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13 :
					if (playlist != null && audioCacheService != null) {
	                	AudioItem audioItem = playlist.getItem(position);
	                	if (audioItem != null) {
	                		audioCacheService.cancelDownload(audioItem.uri);
	                	}
					}
					break;
				// Deletes the cached copy, through the service when bound and otherwise through a
				// DELETE intent.
				case 19 :
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
			            	if (audioCacheService != null) {
			            		audioCacheService.deleteItem(audioItem.uri);
			            	} else {
			            		Intent deleteIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			            		deleteIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
			        			startService(deleteIntent);
			            	}
						}
					}
					break;
				case 14 :
					playTrack(position);
					
		    		Analytics.logEvent("Audio", "Play", "Audio179810");
					break;
				// Pauses only when the row is the service's current track in this same playlist.
				case 16 :
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
		            break;
				case 15 :
					playTrack(position);
					
		    		Analytics.logEvent("Audio", "Play", "Audio179810");
					break;
				// On the playing row, the service seeks to 0 and the cached progress is reset. On
				// any other row only the cached progress is reset, and only if the cache service
				// is bound.
				case 18 :
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						} else {
							// We don't want to reset the current position when the audio service is playing a different list
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
			        break;
				// Groups 1–3 first check the write-settings grant. With it, they go to the storage
				// permission step; without it, the settings screen is requested.
				case 1 :
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
						}
					}
					break;
				case 2 :
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
						}
					}
					break;
				// Shares the row's text; getNowPlayingText wraps it in listening_to.
				case 4 :
					if (showShareOption) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
							    String text = getNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
								}
		                        Intent intent = new Intent(Intent.ACTION_SEND);
		                        intent.setType("text/plain");
		                        intent.putExtra(Intent.EXTRA_TEXT, text);
		        				startActivity(intent);
							} else {
		            			Toast.makeText(Audio179810.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
	            			Toast.makeText(Audio179810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Stops only when the row is the service's current track in this same playlist.
				case 17 :
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
		            break;
				// Stores the row and shows the progress dialog. onPrepareDialog then starts the
				// fetch for pendingItem.
				case 6 :
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(GETTING_METADATA_DIALOG);
						}
					}
					break;
				default :
					// Unknown groups return the superclass result without marking the item
					// handled.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			
    		Analytics.logEvent("Audio", "Play", "Audio179810");
		}
	}

	/**
	 * Used as the callback target for live stream fetches, so the dialog work is posted to the
	 * main handler. The task fields are cleared at once, so a later cancel does not touch a
	 * finished task.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
        if (mainHandler != null) {
        	mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_METADATA_DIALOG);

					// Compared by reference with TrackMetadata.empty(), which is what the error
					// and skip paths pass.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle(); 
						} else {
							trackInfoTitle = item.title; 
						}
						// A status of 0 reads as offline and any other value as online. Listener
						// counts and the bitrate are added on separate lines.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
												getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
												getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
												getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
												getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = ""; 
					}
					trackInfoArtist = ""; 
					trackInfoAlbum = "";
					trackInfoYear = ""; 
					trackInfoDescription = item.description; 
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(METADATA_DIALOG);
					
        			// The analytics label records whether this URI matches the last recorded
        			// failure.
        			if (isNewBadHtml(item.uri)) {
        				Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
       				} else {
       					Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
       				}
				}
			});	
        }
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play resumes this playlist at its current index, or at 0 when there is none, after
			// pushing the list to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		playIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
		    		startService(playIntent);
		    		
		    		Analytics.logEvent("Audio", "Play", "Audio179810");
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
				// While the service plays this list, prev and next are sent to it. Otherwise only
				// the local index moves and the rows are repainted, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio179810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio179810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode switches
				// to SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new
				// mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case METADATA_DIALOG :
				// The view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    	dialog = new android.support.v7.app.AlertDialog.Builder(this)
		    		.setCancelable(true)
		    		.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
						// Both OK and cancel clear showingTrackInfo, so a recreated activity does
						// not reopen the dialog.
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}})
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	@Override
	        			public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
	        			}
	                })
	                .create();
				break;
			case GETTING_METADATA_DIALOG :
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the task and removes the dialog. With no
				// task running, the dialog stays.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            		@Override
            		public final void onCancel(DialogInterface dialog) {
            			if (infoTask != null) {
    						infoTask.cancel(true);
    						infoTask = null;
    						pendingItem = null;
    						removeDialog(GETTING_METADATA_DIALOG);
            			}
            		}
            	});
				break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * Runs on every showDialog call. For the details dialog it fills the sections; for the
	 * progress dialog it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == METADATA_DIALOG) {
			// Each section (artist, album, year, stream info, description) is shown only when its
			// text is non-empty, and its heading and rule are hidden otherwise. A missing title
			// shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restoring the scroll is posted so it runs after the new text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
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
		} else if (id == GETTING_METADATA_DIALOG) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams go through MetadataFetchTask, unless their URI matches the last
				// recorded failure, in which case only the item's own text is shown.
				boolean shouldStream = item.type.isLiveStream();
				if (shouldStream) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						// On success or error showTrackInfo opens the dialog. On cancel the
						// progress dialog is removed on the main thread.
						TrackInfoListener taskCallback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata result) {
								showTrackInfo(item, result);
							}
							
							public void onError(String message) {
								showTrackInfo(item, TrackMetadata.empty());
							}
							
							public void onCancelled() {
                        		infoTask = null;
                        		pendingItem = null;
                        		if (mainHandler != null) {
                        			mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_METADATA_DIALOG);

											Analytics.logEvent("Audio", "Show Track Info", "Canceled");
										}
									});	
                        		}
							}};
						MetadataFetchTask metadataTask = new MetadataFetchTask(taskCallback);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
    				// Files and assets read their tags. The artist, album and year become "" when
    				// missing, and a null result blanks the description too.
    				TrackInfoListener taskCallback = new TrackInfoListener() {
    					@Override
						public void onTrackInfo(TrackMetadata result) {
							TrackMetadata meta = result;
							trackInfoTitle = item.title; 
							if (meta != null) {
								String extracted = meta.artist;  
								trackInfoArtist = extracted != null ? extracted : ""; 
								extracted = meta.album;  
								trackInfoAlbum = extracted != null ? extracted : "";
								extracted = meta.year; 
								trackInfoYear = extracted != null ? extracted : ""; 
								trackInfoShoutcast = ""; 
								trackInfoDescription = item.description; 
								trackInfoScrollY = 0;
							} else {
								trackInfoArtist = ""; 
								trackInfoAlbum = "";
								trackInfoYear = ""; 
								trackInfoShoutcast = ""; 
								trackInfoDescription = ""; 
								trackInfoScrollY = 0;
							}
							
							showingTrackInfo = true;
							showDialog(METADATA_DIALOG);
							
	                		// The progress dialog is removed only after the details dialog has
	                		// been requested.
	                		infoTask = null;
	                		pendingItem = null;
	                		if (mainHandler != null) {
	                			mainHandler.post(new Runnable() {
									@Override
									public void run() {
		    							removeDialog(GETTING_METADATA_DIALOG);

		    							Analytics.logEvent("Audio", "Show Track Info", item.isAsset() ? "Asset" : "File");
									}
								});	
	                		}
    					}
    					
						// An error drops the request and tells the user that no details could be
						// read.
						public void onError(String message) {
    						infoTask = null;
							pendingItem = null;
	                		if (mainHandler != null) {
	                			mainHandler.post(new Runnable() {
									@Override
									public void run() {
		    							removeDialog(GETTING_METADATA_DIALOG);
		    							
		    							Toast.makeText(Audio179810.this, R.string.cannot_get_track_info, Toast.LENGTH_LONG).show();
		    							
		    							Analytics.logEvent("Audio", "Show Track Info", "Error");
									}
								});	
	                		}
    					}

						public void onCancelled() {
	                		infoTask = null;
	                		pendingItem = null;
	                		if (mainHandler != null) {
	                			mainHandler.post(new Runnable() {
									@Override
									public void run() {
	                					removeDialog(GETTING_METADATA_DIALOG);
	                					
	    								Analytics.logEvent("Audio", "Show Track Info", "Canceled");
									}
								});	
	                		}
    					}
    				};
    				// Assets are opened with openFd, after prefixing the playlist folder when one
    				// is set. For example, folder "music" and URI "a.mp3" open "music/a.mp3".
    				if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
						infoTask = assetTask;
						try {
							String filename = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + item.uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
	    					assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							// Report the error through the main handler
							ioe.printStackTrace();
							// Opening failures take the same path as a task error: the progress
							// dialog is removed and the error toast is shown.
							infoTask = null;
							pendingItem = null;
	                		if (mainHandler != null) {
	                			mainHandler.post(new Runnable() {
									@Override
									public void run() {
		    							removeDialog(GETTING_METADATA_DIALOG);
		    							
		    							Toast.makeText(Audio179810.this, R.string.cannot_get_track_info, Toast.LENGTH_LONG).show();
		    							
		    							Analytics.logEvent("Audio", "Show Track Info", "Error");
									}
								});	
	                		}
						}
    				} else {
						// Anything that is not an asset is read by URI through StreamInfoTask.
						StreamInfoTask streamTask = new StreamInfoTask(taskCallback);
						infoTask = streamTask;
    					streamTask.execute(new String[]{item.uri});
    				}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed and the case is logged.
				if (mainHandler != null) {
	            	mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_METADATA_DIALOG);
						}
					});	
				}
				
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
    
    /**
     * Hands the playlist to the manager through its static setter and then starts the SAVE action
     * with the file name. The result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev531164.app555919.Audio179810.PlaylistManager.action.SAVE", null, this, Audio179810_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179810_playlist.json");
        Audio179810_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
		// The request codes equal the REQUEST_CODE_SET_* values passed to requestPermissions. The
		// track position comes from pendingTrackIndex.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
     	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		 			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
     	        }
 				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
     	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		 			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
     	        }
 				break;
			case ALARM_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
     	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		 			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
     	        }
 				break;
 	        default:
 	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
 	        	break;
		}

		// The pending request is cleared whatever the outcome, so a later grant does not reuse an
		// old position.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Sets an item as ringtone, notification or alarm sound by starting SetRingtoneService with
	 * the item, the playlist folder and the type. It requires mounted external storage, a valid
	 * index and a non-live item; a ringtone also requires telephony. Each failure shows a toast
	 * instead.
	 */
	private void setAsRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem menuItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				
				if (menuItem != null) {
					// A live stream has no file to install, so it is refused with the sound type's
					// name in the message.
					boolean shouldStream = menuItem.type.isLiveStream();
					if (shouldStream) {
						Toast.makeText(Audio179810.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// A device without telephony cannot take a ringtone; notification and
						// alarm sounds are still allowed.
						Toast.makeText(Audio179810.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(Audio179810.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", menuItem);
						ringtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(Audio179810.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio179810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio179810.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A callback that sends loaded tags to showTrackInfo. Failures with codes -1 or -3 record the
	 * response in lastBadHtml, which isNewBadHtml later compares against.
	 */
	static final class TrackInfoLoadListener implements TrackInfoListener {
	    final Audio179810 owner;
	    final AudioItem item;

	    TrackInfoLoadListener(Audio179810 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
	    }

	    /**
	     * Tags loaded, call standardized handler
	     */
	    @Override
	    public final void onTrackInfo(TrackMetadata tags) {
	        owner.showTrackInfo(item, tags);
	    }

	    /**
	     * Error loading tags.
	     */
	    public final void onError(String response, int responseCode) {
	        // Other error codes leave lastBadHtml as it is.
	        switch (responseCode) {
	            case -3:
	            case -1:
	                owner.lastBadHtml = response;
	                break;
	            default:
	                break;
	        }
	    }
	}

	/**
	 * A callback that removes the progress dialog and opens the details dialog with the tags. It
	 * copies artist, album and year as received, including nulls, and onPrepareDialog then hides
	 * null sections.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
	    final Audio179810 owner;
	    final AudioItem item;

	    TrackInfoCallback(Audio179810 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
	    }

	    /**
	     * Metadata loaded.
	     */
	    @Override
	    public final void onTrackInfo(TrackMetadata metadata) {
	        owner.removeDialog(GETTING_METADATA_DIALOG);
	        owner.trackInfoTitle = item.title;
	        if (metadata != null) {
	            owner.trackInfoArtist = metadata.artist;
	            owner.trackInfoAlbum = metadata.album;
	            owner.trackInfoYear = metadata.year;
	        }
	        else {
	            owner.trackInfoArtist = "";
	            owner.trackInfoAlbum = "";
	            owner.trackInfoYear = "";
	        }
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        owner.showingTrackInfo = true;
	        owner.showDialog(METADATA_DIALOG);
	        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	    }
	}

	/**
	 * A runnable that shows the details dialog using only the item's own title and description.
	 */
	static final class ErrorTrackInfoTask implements Runnable {
	    final Audio179810 owner;
	    final AudioItem item;

	    ErrorTrackInfoTask(Audio179810 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
	    }

	    /**
	     * Shows the track info dialog with only the item's own title and description.
	     */
	    @Override
	    public final void run() {
	        owner.removeDialog(GETTING_METADATA_DIALOG);
	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        owner.showingTrackInfo = true;
	        owner.showDialog(METADATA_DIALOG);
	        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	/**
	 * A runnable that removes the progress dialog and shows the unable_to_get_track_info toast.
	 */
	static final class UnableToGetInfoTask implements Runnable {
	    final Audio179810 owner;

	    UnableToGetInfoTask(Audio179810 owner) {
	        this.owner = owner;
	    }

	    /**
	     * Tells the user that the track info could not be read.
	     */
	    @Override
	    public final void run() {
	        owner.removeDialog(GETTING_METADATA_DIALOG);
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
