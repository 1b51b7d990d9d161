/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and passes
 * playback to a bound AudioService. onCreate either builds the playlist from resource arrays or
 * asks Audio179744_PlaylistManager to load or expand it. The result comes back as broadcasts to
 * PlaylistManagerReceiver, which adopts the playlist and reconciles it with the service's own.
 * onStart binds the service and registers three receivers, and onStop undoes both, so playlist,
 * audioService and the cached views are shared state across these callbacks. Shuffle and repeat
 * modes persist in one named preferences file. Track info runs from dialog 3, which fetches
 * metadata, to dialog 2, which shows it, and setting a ringtone waits through write-settings and
 * storage permission requests, keeping the chosen type and track in pendingRingtoneType and
 * pendingTrackIndex.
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

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Besides the activity, this class is the click target for the control buttons and the
 * context-menu and item-click listener for PlaylistAdapter, so onCreateItemContextMenu,
 * onItemClick and onClick all land here.
 */
public class Audio179744 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Visibility that blinkTimer's runnable applies on its next tick; it flips after every tick,
     * so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Passed to AdsConfig.getAppName to build share text when no track text is available; the
     * instance initializer sets it to -1.
     */
    int shareFallbackId;
    /**
     * onCreateOptionsMenu keeps and pins the share item when this is true and removes it
     * otherwise; the instance initializer sets it to true.
     */
    private boolean shareMenuVisible;
    private boolean shareEnabled = true;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it, onCreate restores it, and onPrepareDialog scrolls back to it; a fresh dialog resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * These three flags gate both the ringtone, notification and alarm entries in
     * onCreateItemContextMenu and the matching groups 1, 2 and 3 in onContextItemSelected; they
     * start false.
     */
    private boolean alarmSoundAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * Set only by cacheServiceConnection once the cache service is bound; every caller checks it
     * for null and falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" so the title survives
     * recreation, and it is compared with R.string.no_track before the title is cleared on stop.
     */
    private String statusText;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; its OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only when it is set, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected leaves it in
     * place, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection, and serviceBinding is set before each bindService
     * call so onStart does not bind a second time while a connection is pending. onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private Toast toast;
    /**
     * The trackInfo strings hold what dialog 2 displays. They are filled before every
     * showDialog(2) and read in onPrepareDialog, where a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching; saved as "GettingTrackInfo" so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    Cancellable trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewBadHtml compares against it so
     * that stream is not fetched again. volatile makes a write from any thread visible to later
     * reads.
     */
    volatile String lastBadHtml;
    /**
     * Static, so they are shared by every instance of this activity; the static initializer sets
     * both, and shouldShowAds consults sAdHelper.
     */
    private static boolean sFirstRun;
    private static MivorioActivity.AdHelper sAdHelper;
    /**
     * The three receivers are created and registered in onStart only when null and are
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoader playlistLoader;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Active and inactive tint colors for the control icons. Both start at the same fixed color
     * int until applyThemeColors replaces them with theme-derived values.
     */
    private int tintColor = -536870913;
    private int inactiveTintColor = -536870913;
    private int toolbarBackgroundColor;
    /**
     * When true, the playlist comes from Audio179744_PlaylistManager (load, expand and save
     * through its service) rather than being built in onCreate; saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh progress can be requested before the options menu exists; refreshProgressPending
     * records that so onCreateOptionsMenu can show the spinner once refreshMenuItem is found.
     * needRefreshAction decides whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
	/**
	 * When true, the next service connection or refreshList starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean pendingRefresh;
	/**
	 * -1 in either field means no ringtone request is pending. The values live across the
	 * rationale dialog, the system settings screen and the permission callback, and each exit path
	 * resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Created with the activity on the main thread, so everything posted to it runs on the main
	 * thread, where the dialog and view changes in those runnables must happen.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	{
        // Instance initializer; it runs before the constructor body, so these defaults are in
        // place before any lifecycle callback.
        shareFallbackId = -1;
        shareMenuVisible = true;
        toast = null;
    }

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Records the bound service, syncs the seek bar and blinking with its state, then
		// reconciles the activity's playlist with the one the service already holds.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; serviceRef holds the AudioService it belongs to.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Updating the bar before reconciliation makes it reflect whatever the service is
			// doing right now, even if the playlists differ.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist that isSameAs ours, the activity
			// adopts the service's instance so its current index and state are kept; if the
			// service has none or an empty one, ours is handed over. A non-empty but different
			// service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// A start requested before the service was bound is carried out now, then the flag
				// is cleared so it runs once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Icons are refreshed from the stored preferences, not from either playlist.
			updateModeIcons();
		}

		// Only serviceBound is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Once the cache service is bound, it is asked to work with the cache data file named for
		// this activity.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestPlay("Audio179744_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// playlistLoader is dropped along with the binding.
			playlistLoader = null;
		}
	};

	// Toggles the current time label to make it blink while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies blinkVisible and then flips it: from false the label hides, on the
		// next tick it shows, and so on until stopBlinking.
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

	private Runnable seekUpdater = new Runnable() {
		// Polls the service position about once a second. It reposts itself only while the service
		// is playing, so the loop ends on pause or stop and updateSeekBar has to start it again.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position; the bar still takes
					// -1, but the label shows "0:00" rather than a formatted negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio179744.this.seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for an item. A title with extras becomes, for example, "Song
	 * (Artist, Album, 1999)", and a title with only a year gives "Song (1999)". A remote item then
	 * gets its URI appended after a space. With no title the URI alone is used, and a null item or
	 * a missing URI gives an empty string, which still passes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
            	String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and commas go only between the parts present.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // The length test is always true here because the title was non-empty.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. Files older than
     * maxAgeMillis are treated as out of date by that service; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.action.LOAD", null, this, Audio179744_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179744_playlist.json");
	    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called when a live-stream fetch finishes. It clears the task and pending item at once, then
	 * posts the dialog work to the main thread, where it swaps the progress dialog (id 3) for the
	 * info dialog (id 2).
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (this.handler != null) {
        	handler.post(new Runnable () {
        		@Override
        		public final void run() {
                    removeDialog(3);
                    String lineBreak = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by identity, so only that exact object, as
                    // passed by the error path, counts as having no data.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                    	// A non-empty song title from the stream is placed two line breaks below
                    	// the item's own title.
                    	if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = (audioItem.title + lineBreak + lineBreak + metadata.getSongTitle());
                    	} else {
                    		trackInfoTitle = audioItem.title;
                    	}
                    	// status 0 means offline; any other value is shown as online.
                    	trackInfoShoutcast = ((metadata.status != 0 ? getString(R.string.metadata_status_online)
                    			: getString(R.string.metadata_status_offline)) + lineBreak + getString(R.string.metadata_current_listeners,
                    					new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + lineBreak + getString(R.string.metadata_peak_listeners,
                    							new Object[] { Integer.valueOf(metadata.peakListeners) }) + lineBreak + getString(R.string.metadata_max_listeners,
                    									new Object[] { Integer.valueOf(metadata.maxListeners) }) + lineBreak + getString(R.string.metadata_bitrate,
                    											new Object[] { Integer.valueOf(metadata.bitrate) }));
                    } else {
                    	trackInfoTitle = audioItem.title;
                    	trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether this URI is the last one that failed.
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
	 * Shuffle keeps whatever drawable is set and applies the active tint; sequential and any other
	 * mode put back the plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
            	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
            	shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
            	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
	 * icon, persists the mode and optionally shows a toast. A null or empty message shows nothing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
            	this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
        	servicePlaylist = this.audioService.getPlaylist();
        }
        // The service copy is shuffled only when hasSameOrder reports that its order differs from
        // the activity's playlist, or when there is no activity playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            	servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // This preferences file, name and mode, must match the one read by getPlaylistMode and
        // getRepeatMode, or the saved mode is lost on the next read.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, and both take the
	 * active tint; OFF and any other value use the plain icon with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
            case OFF:
            	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
            	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
            	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            	repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
            	repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
	}

	/**
	 * Same pattern as setPlaylistMode: the service and local playlist get the mode, the icon
	 * follows, and "REPEAT_MODE" is committed to the shared preferences file read by
	 * getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
        	this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

	/**
	 * Both OK and Cancel go to the same click listener, which tells them apart by its which
	 * argument; dismissing the dialog without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

	/**
	 * The pause button is shown only when playing is true and the service is playing this
	 * activity's playlist; otherwise play is shown. When both buttons exist, exactly one of them
	 * is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if ((playing) && (isPlayingCurrentPlaylist())) {
            showPause = true;
        } else {
        	showPause = false;
        }
        // Buttons are looked up lazily and cached, since the fields can be null before the
        // controls are inflated.
        if (this.playButton == null) {
        	this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
        	if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
        	this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
        	if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * False when the cache service is not bound or the URI is null or empty; otherwise asks the
	 * cache service for the file path and checks that the file exists.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * True for a URI other than the last failed one. For example, with lastBadHtml "u1", "u2"
	 * gives true and "u1" gives false; a null URI always gives false.
	 */
	private boolean isNewBadHtml(String uri) {
        boolean isNew = false;
        if (uri != null) {
            isNew = !uri.equals(lastBadHtml);
        }
        return isNew;
    }

	/**
	 * Stores the request, then makes sure external storage can be written. Without the permission
	 * it either explains first or asks directly, and the request code is the type (1, 2 or 3) so
	 * onRequestPermissionsResult can map it back. With the permission it sets the sound at once.
	 */
	private void requestRingtonePermission(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		// This branch runs when storage write access is missing.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Only the positive button goes on to the system permission request.
						case DialogInterface.BUTTON_POSITIVE:
							// The pending fields stay set here so the permission callback can
							// finish the job.
							ActivityCompat.requestPermissions(Audio179744.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}
			// No rationale is needed, so the system request is made directly.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type does nothing,
		// but the pending fields are still cleared.
		switch (type) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            	break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            	break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            	break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the service's position and state where
	 * the service's current playlist is the same list as the new one. If the service playlist
	 * matches neither the activity's playlist nor the new one, the method returns without touching
	 * the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist matches the activity's current playlist, nothing is
				// carried over beyond the player state below.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is actually playing. Otherwise the current item is looked up in the new
					// playlist, first as the same item and then by URI; a null current item gives
					// -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves the new playlist's
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, so the new list
				// shows the right play state.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist gets the new one directly, with no index carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so a rapid series of messages replaces the text instead of queueing
	 * several toasts; null or empty text is ignored.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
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
	 * Records the pending ringtone request and asks the user to allow writing system settings. OK
	 * opens the system screen for this package with request code 50, which onActivityResult
	 * handles; Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		DialogInterface.OnClickListener clickListener = null;
		pendingRingtoneType = type;
		pendingTrackIndex = position;

		clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI selects this app's entry on the system write-settings
						// screen.
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Looks up the total-time label lazily and caches it; nothing happens if the view is absent.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * A headerTextColor of -1 means take the text color from the R.attr.toolbar_theme theme, if
	 * one is set; any other value is used as the tint. The inactive tint starts equal to it and is
	 * then derived from the toolbar theme when one exists.
	 */
	private void applyThemeColors(int headerTextColor) {
        if (headerTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
        	tintColor = headerTextColor;
        }
        inactiveTintColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        // Playback buttons, title and time labels take the active tint.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
        	playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
        	pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(tintColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
        	prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // recolor them to match the current modes.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * holds an item, that the item is not a live stream, and, for TYPE_RINGTONE only, that the
	 * device has telephony. Each failed check shows its own long toast. Otherwise it starts
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	AudioItem item = null;
        	if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!(this.hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                    	Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Looks up the current-time label lazily and caches it; stopBlinking and the blink timer act
	 * on this cached field.
	 */
	private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
	}

	/**
	 * Selects position locally, then asks the service to play it. The item is taken from the
	 * adapter, so without an adapter or service nothing is sent.
	 */
	private void playTrack(int position) {
        if (this.playlist != null) {
        	this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
        	item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            // The service gets the activity's playlist before the play intent, so the track index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar look it up again and refill it
            // with the service's now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, binding with the same intent runs
            // onServiceConnected, which updates the seek bar itself.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
	}

	/**
	 * Keeps the text in statusText for saving and for the stop checks, even when the view is
	 * missing.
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

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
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
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * save it afterwards. A builder playlist with the stored modes is registered as current first,
	 * and the refresh spinner is shown until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179744_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio179744/playlist_555919_531164_179744";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();

        builder.activityClassName = getClass().getName();

        // The builder's playlist is registered with the manager before the service starts, so the
        // service works on it.
        Audio179744_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179744_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179744_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179744_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179744_track_types);

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179744_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, scrolls to the
	 * saved list position, and starts track 0 if a refresh is pending.
	 */
	private void refreshList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
            	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179744));
            } else {
            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // This is the activity's own preferences file, written by savePlaybackPreferences, not
            // the shared mode file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                	layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh) {
                if ((playlist != null) && (audioService != null)) {
                	boolean isNewPlaylist = !playlist.isSameAs(audioService.getPlaylist());

                	// Track 0 starts when the service is stopped, or when it is paused on a
                	// different playlist; a service already playing is left alone.
                	if ((audioService.isStopped()) || ((audioService.isPaused()) && (isNewPlaylist))) {
                        playTrack(0);
                    }
                    // The flag stays set if the playlist or service is missing, so a later call or
                    // service connection can act on it.
                    pendingRefresh = false;
                }
            }
        }
	}

	/**
	 * Reads "REPEAT_MODE" from the shared preferences file, defaulting to OFF. The stored string
	 * must be a RepeatMode constant name, since Enum.valueOf throws IllegalArgumentException for
	 * any other.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
        	mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order when no value was read: the activity's playlist, then the service, then
        // OFF.
        if (mode == null) {
            if (this.playlist != null) {
            	mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
            	mode = this.audioService.getRepeatMode();
            } else {
            	mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
	}

	/**
	 * Same as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL and falling back to the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
        	result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
        	if (this.playlist != null) {
        		result = this.playlist.shuffleMode;
        	} else if (this.audioService != null) {
        		result = this.audioService.getShuffleMode();
        	} else {
        		result = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        return result;
	}

	/**
	 * Saves the first fully visible row, the player state and the current track to the activity's
	 * private preferences; refreshList reads "listIndex" to scroll back. Nothing is saved without
	 * a layout manager.
	 */
	private void savePlaybackPreferences() {
        if (this.layoutManager != null) {
        	int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        	// NO_POSITION (for example an empty list) is stored as row 0.
        	if (firstVisible == RecyclerView.NO_POSITION) {
        		firstVisible = 0;
        	}
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
	 * Forces the label visible after stopping, so a stop between ticks cannot leave the time
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False when there is no service or no playlist; otherwise whether the service's playlist
	 * isSameAs this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {
        	result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
	}

	/**
	 * Looks the seek bar up lazily, moves it to 0 and shows "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
	    boolean hasTelephony = true;
	    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

	    if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
	    }
	    return hasTelephony;
	}

	/**
	 * Replaces the refresh item with a spinner. Before the menu exists the request is only
	 * recorded, and onCreateOptionsMenu applies it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Restores the refresh icon and cancels any deferred spinner request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Starts the blink timer; the label then toggles on every tick until stopBlinking.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Looks the seek bar up again on each call. The bar is disabled unless the service is playing
	 * this playlist. When the track is prepared it sets the range, title, position and total time
	 * and starts the once-a-second updater if playing; otherwise it resets the bar to 0.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((this.audioService == null) || (!isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when the view cache was cleared, as playTrack and
					// onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Duration reuses the position variable; -1 from the service shows "0:00".
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags move playback only while the service plays this playlist, but the
				// label always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ((fromUser) && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Play and pause buttons are synced only on this enabled path.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Registers the current playlist with the manager and asks its service to write it to the JSON
	 * file; the result arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.action.SAVE", null, this, Audio179744_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179744_playlist.json");
	    Audio179744_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both icons follow the stored preferences, not any playlist's fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Wires the controls and list, restores saved state, then chooses where the playlist comes
	 * from: the manager service for expandable lists, or the resource arrays directly. Ads,
	 * rotation and theme colors come last because they need the inflated views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio179744_activity_title);

		// The controls are inflated from a ViewStub. Keeping the inflated id as NO_ID leaves the
		// inflated view's own id in place, which applyThemeColors looks up by R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause fields are cached here for updatePlayPauseButtons; all control clicks
		// go to onClick.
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

        // The audio_main layout must contain R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
		// All track info and menu flags are restored together, so a dialog that was open or
		// loading can be rebuilt by onPrepareDialog.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
			// True when a fetch was pending or the info dialog was showing.
			restoringTrackInfo = this.pendingTrack != null ? true : this.showingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			restoringTrackInfo = false;
		}
		// A refresh request never survives recreation.
		pendingRefresh = false;

        // When the manager is idle, an expandable list is loaded from its saved file with a
        // maximum age of 86400000 ms (24 hours), or 0 when track info was showing or being
        // fetched. A non-expandable list is built at once from the four resource arrays with the
        // stored modes.
        if (!Audio179744_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179744_track_types, R.array.Audio179744_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
            	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio179744/playlist_555919_531164_179744";

                builder = builder.fromResources(this, R.array.Audio179744_track_files, R.array.Audio179744_track_titles, R.array.Audio179744_track_descriptions, R.array.Audio179744_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();

                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179744_track_types, R.array.Audio179744_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio179744_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
            }
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

		// Passing -1 makes applyThemeColors read the tint from the toolbar theme.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; the content color is always
	 * passed on to applyThemeColors(int).
	 */
	@Override
	protected final void applyThemeColors(int toolbarBackgroundColor, int toolbarContentColor) {
		if (toolbarBackgroundColor != -1) {
			this.toolbarBackgroundColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarBackgroundColor);
			}
		}
		applyThemeColors(toolbarContentColor);
	}

	/**
	 * Menu item ids carry the row position and group ids select the action, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position, and the track info
	 * entry (group 6) appears only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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

	/**
	 * Negative positions are ignored; any other position plays that row and logs a play event.
	 */
	@Override
	public final void onItemClick(int position) {
        if (position >= 0) {
        	playTrack(position);
        	Analytics.logEvent("Audio", "Play", "Audio179744");
        }
	}

	@Override
	protected final boolean shouldShowAds() {
		return sAdHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		 setContentView(R.layout.audio_main);
	}

	static {
		// Static initializer; runs once per class load, before any instance exists.
		sFirstRun = true;
    	sAdHelper = new MivorioActivity.AdHelper();
	}

	/**
	 * Request 50 returns from the write-settings screen. If writing is now allowed and a request
	 * is pending, the flow continues to the storage permission step; otherwise the pending request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                	requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
            	pendingRingtoneType = -1;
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
	 * Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS
	 * and back to OFF, each with a toast. Play, pause and stop send intents to the service.
	 * Previous and next go through the service when it plays this playlist and otherwise only move
	 * the local selection.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch(v.getId()) {
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			case R.id.indicator_repeat:
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
				}
			// Play pushes this playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			case R.id.play:
				if (audioService != null) {
        			audioService.setPlaylist(playlist);
        			audioService.retryCount = 0;
        			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        			intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        			intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
        			startService(intent);

                    Analytics.logEvent("Audio", "Play", "Audio179744");
				}
				return;
			case R.id.pause:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				return;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				return;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
				} else if (this.playlist != null) {
					// Without the service, only the highlighted row moves; the adapter is redrawn
					// to show it.
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * The item id is the row position set by onCreateItemContextMenu; -1 goes straight to super.
	 * Every known group returns true even when its checks stop it from acting, and unknown groups
	 * go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to write system settings, then storage
                // access; the group number doubles as the ringtone type code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings() == true) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the row's text as plain text, falling back to the app name when that text
                // is empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AdsConfig.getAppName(this, shareFallbackId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, with autoplay true and
                // false respectively, through the bound cache service or else by starting it with
                // an intent.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179744");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio179744");
                    break;
                case 15:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio179744");
                    break;
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the playing row this seeks to 0 and resets stored progress; for any other
                // row only the cache progress is reset, which needs the cache service. The list is
                // redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the row, directly when the cache service is bound or
                // through an intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

	/**
	 * Dialog 2 is inflated once per creation and its view kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the fetch and removes it so the next
	 * request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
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
	 * Inflates the list menu, keeps or removes the share item, and keeps the refresh item only
	 * when needRefreshAction is set. A spinner requested earlier is shown now that refreshMenuItem
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Stops background and timer work tied to this instance after the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
	}

	/**
	 * Handles share, stop, refresh and the mode submenus. The shuffle entries leave handled false,
	 * so those items are also passed to super.onOptionsItemSelected. The method returns true when
	 * either this code or super handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
                String text = "";

                // With a prepared service, the text is its now-playing text plus the URI of a
                // remote item, for example "listening to X http-uri"; the "no track" text is
                // skipped. Without one, the playlist's current item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.isRemote())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AdsConfig.getAppName(this, shareFallbackId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Playback preferences are saved before expanding so the list position can be restored
			// when the rebuilt list arrives.
			case R.id.refresh:
				savePlaybackPreferences();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio179744");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
	            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	            break;
	        case R.id.shuffle_mode_off:
	            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            break;
	        case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one they stay unhandled and go to
                // super.
                if (this.playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                	handled = true;
                }
	            break;
	        case R.id.repeat_mode_single:
                if (this.playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	handled = true;
                }
	            break;
	        case R.id.repeat_mode_all:
                if (this.playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                	handled = true;
                }
	            break;
	        case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
	        }

		if ((!handled) && (!super.onOptionsItemSelected(item))) {
			handled = false;
		} else {
			handled = true;
		}
		return handled;
	}

	/**
	 * Saving here keeps the list position and track even if the activity is later killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPreferences();
		this.configChanging = false;
	}

	/**
	 * Runs before every display of a managed dialog. For id 2 it fills each section, showing its
	 * heading, separator and text together when the text is non-empty and hiding all three
	 * otherwise. For id 3 it starts the fetch suited to the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				TextView artistView;
				TextView albumView;
				TextView yearView;
				TextView shoutView;
				TextView descView;
				if (titleView != null) {
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);

				View artistSeparator = this.trackInfoView.findViewById(R.id.artist_line);

				artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = this.trackInfoView.findViewById(R.id.album_line);

				albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = this.trackInfoView.findViewById(R.id.year_line);

				yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = this.trackInfoView.findViewById(R.id.shoutcast_line);

				shoutView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.VISIBLE);
					}
					if (shoutView != null) {
						shoutView.setText(this.trackInfoShoutcast);
						shoutView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.GONE);
					}
					if (shoutView != null) {
						shoutView.setVisibility(View.GONE);
					}
				}
				View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descSeparator = this.trackInfoView.findViewById(R.id.description_line);

				descView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descSeparator != null) {
						descSeparator.setVisibility(View.VISIBLE);
					}
					if (descView != null) {
						descView.setText(this.trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it happens after the dialog has laid out the
							// text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descSeparator != null) {
						descSeparator.setVisibility(View.GONE);
					}
					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use MetadataFetchTask unless their URI is the last one that failed.
			// Assets use AssetInfoTask on a file descriptor, and everything else uses
			// StreamInfoTask; all report through a TrackInfoListener.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						this.pendingTrack = track;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackMetadata metadata) {
								// A null result is treated as an error.
								if (metadata == null) onError(R.string.unable_to_get_track_info); else showTrackInfo(track, metadata);
							}
							public final void onError(int stringId) {
								// Recording the URI makes isNewBadHtml skip this stream next time
								// and show the empty info at once.
								lastBadHtml = track.uri;
								showTrackInfo(track, TrackMetadata.empty());
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { track.uri });
					} else {
						showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					this.pendingTrack = track;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(final TrackMetadata tags) {
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = track.title;
										trackInfoDescription = track.description;
										trackInfoArtist = tags != null ? tags.artist : "";
										trackInfoAlbum = tags != null ? tags.album : "";
										trackInfoYear = tags != null ? tags.year : "";
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
                                        showDialog(2);
									}
								});
							}
						}
						public final void onError(int stringId) {
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = track.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// The asset path is prefixed with the playlist folder when there is one, for
					// example folder "music" and URI "a.mp3" give "music/a.mp3".
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
	                    try {
	                        String assetPath = track.uri;
	                        String folder = playlist != null ? playlist.folder : null;
	                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
	                                    trackInfoTitle = track.title;
	                                    trackInfoAlbum = "";
	                                    trackInfoArtist = "";
	                                    trackInfoYear = "";
	                                    trackInfoShoutcast = "";
	                                    trackInfoDescription = track.description;
	                                    trackInfoScrollY = 0;
	                                    showingTrackInfo = true;
	                                    showDialog(2);
	                                }
	                            });
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { track.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio179744.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the submenu entry matching each stored mode, so the menu reflects the preferences
	 * even when no playlist exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
            }
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = 0;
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
				}
				MenuItem repeatModeItem = repeatModeSubMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
            }
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The request code is the ringtone type passed by requestRingtonePermission; a denied or empty
     * result does nothing. The pending fields are cleared after every result, including codes
     * handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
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
	 * For an expandable list the ad is refreshed and the manager's status decides: an expanded
	 * list is expanded again, and a saved one is reloaded with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
        	AdManager.refresh();
        	PlaylistStatus status = Audio179744_PlaylistManager.getStatus(this);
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

	/**
	 * Marks that the activity is going away for a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back. The scroll offset is read from the live dialog only
	 * while it is showing, otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
        	outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService unless bound or already binding, and registers the service, ringtone
	 * and playlist receivers. The final updateSeekBar disables the bar until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
            	registerAppReceiver(this.audioServiceReceiver, intentFilter);
            }
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
            	registerAppReceiver(this.ringtoneReceiver, intentFilter);
            }
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
            	registerAppReceiver(this.playlistReceiver, intentFilter);
            }
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds, unregisters each receiver and clears cached views so the next start
	 * finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if ((playlistExpandable) && (!Audio179744_PlaylistManager.isSavingOrExpanding(this))) {
        	savePlaylistToFile();
        }
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
        }
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
		// Clearing the cached title and seek bar makes updateSeekBar refresh them on the next
		// start.
		this.trackTitleView = null;
		this.seekBar = null;
        hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No action is taken for these broadcasts.
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Reacts to the playlist manager's results. Loaded and expanded lists replace the activity's
	 * playlist, take the stored modes, are synced to the service and redrawn; a list that could
	 * not be loaded triggers an expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// updateService is decided against the old playlist before it is replaced: it is false
			// when there is no service, or when the service holds a playlist that is not the same
			// as the old one.
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager keeps the result as its current playlist; a null result leaves the
				// activity unchanged.
				Playlist loaded = Audio179744_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The loaded list is written back at once through the manager.
					savePlaylistToFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// A service paused on this playlist makes the time label blink again.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Audio179744_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531164.app555919.Audio179744.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus constant name, since valueOf
					// throws for any other.
					if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshProgress();
					}
				}
			}
		}
	}

	/**
	 * Has no handling; every broadcast is ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service plays this
	 * activity's playlist; other broadcasts are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state is ignored.
					if (stateName == null) {
						return;
					}
					AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					// Preparing shows the new title and resets time to 0. Playing resyncs the bar,
					// Paused starts the blink, and Stopped resets the bar and clears the title
					// unless it is the no-track text. Each state change redraws the list.
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
				    	updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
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
						int currentTime = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
				} else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
					String errMsg = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if (errMsg != null) {
						setTrackTitle(errMsg);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for each playlist item in the background and returns whether any
	 * changed, and onPostExecute redraws the list only then. The activity field must be set before
	 * execute, since doInBackground reads through it. The loops stop early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio179744 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With a bound player, each item is also checked against the track the service is
				// playing, which is used only when the service plays this playlist.
				if (this.activity.audioService != null) {
					boolean playingCachePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem playingItem = playingCachePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playing = item.matches(playingItem);
							if (this.activity.cacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A downloaded entry whose file is gone is marked as not downloaded.
								if (cacheItem.saved && !(storageAvailable && this.activity.cachedFileExists(uri))) {
									this.activity.cacheService.setSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded only when auto-download is on and
								// the item is downloadable and not a live stream.
								if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
										this.activity.cacheService.download(item.uri, false, false);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playingCachePlaylist) || (!playing))) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if ((playingCachePlaylist) && (playing)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the saved flags are checked against the files on disk.
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).saved
									&& !(storageAvailable && this.activity.cachedFileExists(uri))) {
								this.activity.cacheService.setSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService audiocacheservice = this.activity.cacheService;
				}
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task or a result of false leaves the list untouched.
			if ((!isCancelled()) && (result)  && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Receives the result of fetching track metadata for an audio item.
	final class MetadataFetchListener
		implements TrackInfoListener
	{

		/**
		 * Callback that passes fetched metadata to showTrackInfo for its item.
		 */
		final Audio179744 activity;
		final AudioItem item;

		MetadataFetchListener(Audio179744 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackMetadata metadata)
		{
			activity.showTrackInfo(item, metadata);
		}

		/**
		 * Status values -3 and -1 store html in lastBadHtml; every other status is ignored.
		 */
		public final void onStatus(String html, int status)
		{
			switch (status)
			{
			default:
				break;

			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			}
		}
	}

	// Shows the track info dialog once the media metadata of an audio item is known.
	final class TrackInfoCallback
		implements TrackInfoListener
	{

		final Audio179744 activity;
		final AudioItem item;

		/**
		 * Holds the activity and item; onTrackInfo replaces the progress dialog with the info
		 * dialog, using empty strings for the tags when metadata is null.
		 */
		TrackInfoCallback(Audio179744 activity, AudioItem item)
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
	}

	// Shows the track info dialog with only the item's own data when its metadata could not be read.
	final class TrackInfoErrorTask
		implements Runnable
	{

		final Audio179744 activity;
		final AudioItem item;

		/**
		 * Holds the activity and item shown when reading the item's data fails.
		 */
		TrackInfoErrorTask(Audio179744 activity, AudioItem item)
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
	}

	// Dismisses the progress dialog and tells the user that no track info is available.
	final class UnableToGetInfoTask
		implements Runnable
	{

		final Audio179744 activity;

		/**
		 * Holds only the activity, since the toast it shows names no item.
		 */
		UnableToGetInfoTask(Audio179744 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
