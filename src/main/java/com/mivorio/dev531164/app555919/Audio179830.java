/*
 * Runs an audio playlist screen whose list and controls (play, pause, previous, next, shuffle,
 * repeat, seek) drive a bound AudioService that does the playback. The playlist is built at once
 * from resource arrays or, when expandable, is loaded or expanded by Audio179830_PlaylistManager.
 * That service's broadcasts replace the local playlist, which is then reconciled with the
 * service's copy. onStart binds the service and registers receivers, and onStop unbinds,
 * unregisters and saves. Shuffle and repeat modes persist in shared preferences and are mirrored
 * onto both playlists. Context menu entries start a track info fetch or a permission-gated
 * ringtone flow.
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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener; refreshTrackList passes this instance to the adapter in those roles.
 */
public class Audio179830 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabledByDefault = true;
    /**
     * One helper shared by every instance of the screen; shouldShowAds asks it whether ads are
     * enabled, passing the key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
    /**
     * Background color for the controls bar, set only when applyThemeColors receives a top bar
     * color other than -1.
     */
    private int musicControlsColor;
    /**
     * Last text given to setTrackTitle. It survives recreation through the "StatusText" key, and
     * the service receiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Filled from the binder in playerServiceConnection and cleared in onDestroy; it is null until
     * the first bind completes, so clicks and broadcasts that arrive earlier must not assume it is
     * set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Written by cacheServiceConnection: the flag and the service reference are set together on
     * connect, and only the flag is cleared on disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache-state check; onStop cancels it and drops the reference so it does not keep
     * running after the screen is hidden.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved under "TrackInfoScrollY" while
     * dialog 2 is showing and reapplied after the description is laid out, and showTrackInfo
     * resets it to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. Any of them that is null or empty hides its heading, separator and
     * text in onPrepareDialog. They are filled by setTrackInfoFields or by the nested listener
     * classes, and are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as
     * "GettingTrackInfo" so a recreated screen knows a fetch was pending, and onCreate then loads
     * the playlist with an age limit of 0. It is cleared once results arrive or the fetch is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch task; the progress dialog's cancel listener and onDestroy both cancel it.
     */
    Cancellable trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null, or error content recorded by
     * Audio179830$16. onPrepareDialog skips fetching for a matching uri and shows empty info
     * instead. Being volatile, a write made in a fetch callback is seen by reads on other threads.
     */
    volatile String lastBad7Html;
    /**
     * True when any track type in the resource arrays is expandable; only then is the playlist
     * loaded, saved and refreshed through the playlist manager, and only then does onRestart renew
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList with a playlist and service, or the next service
     * connection, starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean needsListRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu; it is null until onCreateOptionsMenu runs, and it stays
     * null when refresh is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * replay it; saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean progressRequested;
    /**
     * Whether the refresh action is kept in the menu; it is set whenever the playlist turns out to
     * be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK button and its cancel listener both clear it, and
     * showTrackInfo and the listener classes set it before showing the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 here and is passed to AdsConfig.getAppName to build the fallback share text.
     */
    int appNameId = -1;
    /**
     * Request code and list position of a ringtone action that is waiting on a permission step, or
     * -1 when none is pending. Codes 1, 2 and 3 stand for ringtone, notification and alarm. These
     * let onActivityResult and onRequestPermissionsResult finish the action after the system
     * screens return.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType podcastPlayMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so repeated status messages go through one Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Starting tint values, replaced by applyThemeColors during onCreate. The default tint colors
     * the main controls, and the accent tint marks inactive shuffle and repeat states.
     */
    private int defaultTintColor = -536870913;
    private int accentTintColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when it completes. onStart
     * checks both so it does not bind a second time while a bind is in flight, and onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and the share action; each one gates both whether its
     * menu entry appears and whether selecting it acts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareInContextMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink tick applies; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so work posted here runs there;
     * showTrackInfo and the asset error path post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service, so the service
            // object is then called directly for queries and settings.
            Audio179830.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio179830.this.serviceBound = true;
            // The seek bar is refreshed as soon as the service is reachable, and a paused service
            // starts the blinking time, just as a Paused broadcast would.
            Audio179830.this.updateSeekBarAndTimes();
            if (Audio179830.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio179830.this.startBlinking();
            }
            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // isSameAs the local one, the local field adopts the service's instance so the index
            // and state are shared. If the service has no playlist or an empty one, it is given
            // the local playlist. A different non-empty service playlist is left as it is.
            if (Audio179830.this.playlist != null && Audio179830.this.audioService != null) {
                Playlist servicePlaylist = Audio179830.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio179830.this.playlist.isSameAs(servicePlaylist)) {
                        Audio179830.this.playlist = servicePlaylist;
                        // Each handover resets the service's retry count and sets autoplay off, as
                        // the other handovers in this class do.
                        Audio179830.this.audioService.retryCount = 0;
                        Audio179830.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio179830.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio179830.this.audioService.setPlaylist(Audio179830.this.playlist);
                    Audio179830.this.audioService.retryCount = 0;
                    Audio179830.this.audioService.setAutoPlay(false);
                }
                // A pending needsListRefresh starts track 0 once the service exists, and the flag
                // is then cleared.
                if (Audio179830.this.needsListRefresh) {
                    Audio179830.this.playTrack(0);
                    Audio179830.this.needsListRefresh = false;
                }
            }
            Audio179830.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference.
            Audio179830.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Uses the same ServiceBinder pattern; on connect the cache service's requestPlay is
            // called with the "Audio179830_cache.dat" name.
            Audio179830.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio179830.this.cacheServiceBound = true;
            Audio179830.this.audioCacheService.requestPlay("Audio179830_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio179830.this.cacheServiceBound = false;
            // The playlist loader reference is dropped together with the cache service connection.
            Audio179830.this.playlistLoader = null;
        }
    };
    // Toggles the current time text while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio179830.this.currentTimeView != null) {
                // Each tick flips visibility between VISIBLE and INVISIBLE, so the text keeps
                // its space in the layout while hidden.
                if (Audio179830.this.blinkVisible) {
                    Audio179830.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio179830.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio179830.this.blinkVisible = !Audio179830.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. Each run posts itself again only while the service reports
     * playing, so pausing or stopping ends the loop until updateSeekBarAndTimes schedules it
     * again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio179830.this.audioService != null) {
                if (Audio179830.this.seekBar != null) {
                    int position = Audio179830.this.audioService.getPosition();
                    // -1 means the service has no position, and the time text then reads 0:00.
                    if (position != -1) {
                        Audio179830.this.seekBar.setProgress(position);
                        Audio179830.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio179830.this.seekBar.setProgress(position);
                        Audio179830.this.setCurrentTimeText("0:00");
                    }
                    if (Audio179830.this.audioService.isPlaying()) {
                        Audio179830.this.seekBar.postDelayed(Audio179830.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses
     * joined by commas, skipping empty parts, then the uri for remote items. Without a title it
     * falls back to the uri or empty text. The result is wrapped in the listening_to string.
     * Example: title "Intro", album "Live", artist "Band", no year, local file gives "Intro (Live,
     * Band)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String curAlbum = audioItem.album;
                String curArtist = audioItem.artist;
                String curYear = audioItem.year;
                boolean hasAlbum = curAlbum != null && curAlbum.length() > 0;
                boolean hasArtist = curArtist != null && curArtist.length() > 0;
                boolean hasYear = curYear != null && curYear.length() > 0;
                // Parentheses are added only when at least one of the three parts is non-empty, so
                // a title with no details stays as it is, such as "Intro".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + curAlbum;
                        if (hasArtist) {
                            details = details + ", " + curArtist;
                        }
                        if (hasYear) {
                            details = details + ", " + curYear;
                        }
                    } else if (hasArtist) {
                        details = details + curArtist;
                        if (hasYear) {
                            details = details + ", " + curYear;
                        }
                    } else if (hasYear) {
                        details = details + curYear;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    // text is always non-empty here because the title was non-empty; the check
                    // only guards the separating space.
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
     * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.action.LOAD", null,
                this, Audio179830_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179830_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a stream. With metadata other than TrackMetadata.empty(), a
     * non-empty song title is added after a blank line below the item title. A five-line block of
     * online or offline status, current and unique listeners, peak, maximum and bitrate goes into
     * the shoutcast field, with status 0 read as offline. Otherwise only the item title is kept.
     * Artist, album and year are emptied in every case, so those sections stay hidden.
     */
    private void setTrackInfoFields(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the fetch state first, then posts the dialog swap: progress dialog 3 is removed and
     * dialog 2 is opened with freshly set fields and the scroll reset to the top. Analytics
     * records whether the uri is the one marked bad.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio179830.this.removeDialog(3);
                    Audio179830.this.setTrackInfoFields(item, metadata);
                    Audio179830.this.trackInfoScrollY = 0;
                    Audio179830.this.showingTrackInfo = true;
                    Audio179830.this.showDialog(2);
                    if (Audio179830.this.isDifferentFromLastBadHtml(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the accent tint, which
     * applyThemeColors derives as the inactive color. SHUFFLE keeps the current drawable and uses
     * the default tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and separately to the service's playlist, then
     * updates the icon and stores the mode under "PLAYLIST_MODE". A null or empty status skips the
     * toast, which is how the options menu calls it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when hasSameOrder reports a different order
            // from the local one, or when there is no local playlist to compare with.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes the preference synchronously. getSavedPlaylistMode reads this key back to
        // drive the shuffle toggle, the menu check marks and the mode given to new playlists.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive accent tint, ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS shows the repeat icon; for ALL_TRACKS the later SRC_IN filter is the one that
     * remains, giving the default tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a repeat mode on the service, the local playlist and the icon, stores it under
     * "REPEAT_MODE", and shows the status toast if one is given; the onClick cycle and the menu
     * check marks both read the stored value back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; closing the
     * dialog with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller reports playback and the service is playing this same
     * playlist; otherwise play is shown. The hidden one is GONE, so only one button takes space.
     */
    private void updatePlayPauseButtons(boolean isActivityPlaying) {
        boolean showPause;
        if (isActivityPlaying && isServicePlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // The buttons are looked up lazily and cached; onStop does not clear these two, unlike
        // trackTitleView and seekBar.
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
     * True only with a connected cache service and a non-empty uri whose cache path, taken from
     * AudioCacheService.getPath, exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A null uri returns false and so counts as bad, which makes onPrepareDialog show empty info
     * for it instead of fetching. Example: after a null result for uri X, lastBad7Html is X and
     * the next request for X returns false here.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Storage step of the ringtone flow. If the permission is already held, it runs setAsRingtone
     * at once, mapping request codes 1, 2 and 3 to ringtone types 1, 2 and 4, so code 3 sets an
     * alarm sound, and then clears the pending values. Otherwise it shows a rationale dialog or
     * requests the permission directly, leaving the pending values for the callbacks.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the permission a request starts, and the work continues in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the platform asks for one; its OK button then
            // requests the permission with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any choice but positive clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio179830.this.pendingPermissionRequest = -1;
                                Audio179830.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio179830.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio179830.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio179830.this.pendingPermissionRequest = -1;
                                Audio179830.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio179830.this.pendingPermissionRequest = -1;
                        Audio179830.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Direct request; the answer arrives in onRequestPermissionsResult under the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's
     * playlist matches the local one, nothing is remapped, and if it is unrelated to the new
     * playlist, the method returns without changes. Otherwise the current index is kept when it
     * still points at the service's current item, or else recomputed by finding that item in the
     * new playlist, first as an item and then by uri. The index is applied only if it is valid,
     * and the service's playback state is copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // PlaylistManagerReceiver stores the new playlist in the field before calling
                // here, so this check also compares the service playlist with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but its item is not the service's current
                    // item, and that current item sits at index 5 of the new list, so index 5 is
                    // set. With no current item, -1 fails isValidIndex and the new list's index is
                    // left alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist, the new one is still handed over, with no index or
            // state changes.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text is ignored; the single toast is created on first use and then only its
     * text changes.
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
     * Write-settings step of the ringtone flow. After the explanation dialog, OK opens the system
     * screen for this package with request code 50, and onActivityResult continues with the
     * storage step. Negative, any other button and cancel all drop the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio179830.this.pendingPermissionRequest = -1;
                        Audio179830.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                            Audio179830.this.startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        Audio179830.this.pendingPermissionRequest = -1;
                        Audio179830.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio179830.this.pendingPermissionRequest = -1;
                Audio179830.this.pendingTrackIndex = -1;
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
     * Works out the two tints and paints the controls. -1 means the text color of the theme named
     * by the toolbar_theme attribute is used, and any other value is used directly. The accent
     * starts equal to the default and becomes that theme's inactive color when the attribute
     * resolves. Play, pause, previous, next and both time texts get the default tint, and the
     * shuffle and repeat indicators get the accent tint.
     */
    private void applyThemeColors(int toolbarIconsTheme) {
        if (toolbarIconsTheme == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.defaultTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.defaultTintColor = toolbarIconsTheme;
        }
        accentTintColor = this.defaultTintColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.defaultTintColor);
        }
        ImageView play_button = (ImageView) findViewById(R.id.play);
        if (play_button != null) {
            play_button.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_button = (ImageView) findViewById(R.id.pause);
        if (pause_button != null) {
            pause_button.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(this.defaultTintColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(this.defaultTintColor);
        }
        ImageView prev_button = (ImageView) findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next_button = (ImageView) findViewById(R.id.next);
        if (next_button != null) {
            next_button.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle_indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(this.defaultTintColor);
        }
    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone for type 1. Each failed check ends with its own long toast. Only
        // when all pass is SetRingtoneService started with the item, the playlist folder and the
        // type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhone() && ringtoneType == 1) {
                        // isPhone counts a missing telephony service as a phone, so only a device
                        // reporting PHONE_TYPE_NONE is refused a ringtone here.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Selects an index, and when the adapter has an item there and the service is connected, hands
     * over the playlist and sends a play intent with that index. The local index changes even when
     * nothing plays. Clearing trackTitleView makes the next updateSeekBarAndTimes reload the title
     * from the service, because it sets the title only when that view is null. If the service is
     * not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(playlistIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlistIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndTimes();
            }
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is still saved and
     * restored with the instance state.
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
     * Only types 1, 2 and 4 are accepted, and any other type throws IllegalArgumentException;
     * setAsRingtone, its only caller here, is reached only with those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. A playlist
     * carrying the path, automatic expand mode, the saved modes and this class name is set as the
     * manager's current playlist. The EXPAND intent then passes the array ids and asks for a save
     * afterwards. The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179830_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio179830/playlist_555919_531164_179830";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedPlaylistMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio179830_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179830_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179830_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179830_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179830_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179830_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls to
     * the position saveListPosition stored under "listIndex". A pending needsListRefresh starts
     * track 0 only when the service is stopped, or paused on a different playlist, because &&
     * binds tighter than ||. The flag is cleared either way once a playlist and service exist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio179830));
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
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                needsListRefresh = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. Enum.valueOf never returns null and throws
     * IllegalArgumentException on an unknown name. So the fallback chain below runs only when no
     * preferences object comes back, and it then prefers the local playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern for "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same fallback order.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state name and current index. onPause and the refresh action call it, and
     * refreshTrackList restores the scroll position from it.
     */
    private void saveListPosition() {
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
     * Visibility is forced back to VISIBLE because the blink may have stopped on an invisible
     * tick; nothing happens unless both the timer and the view exist.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the local one; it checks only that both
     * refer to the same list, not whether anything is playing.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Used on Stopped broadcasts to put the bar and the current time back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the write-settings step is
     * skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Counts as a phone when the service is missing or the phone type is not PHONE_TYPE_NONE.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressRequested, and
     * onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    /**
     * Also clears a spinner request that was still waiting for the menu.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRequested = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. The bar is
     * looked up on each call because onStop drops the reference. It is enabled only while the
     * service holds this playlist, and with a prepared player its maximum becomes the duration;
     * while playing, seekBarUpdater is scheduled. The change listener seeks only on user drags and
     * rechecks the playlist at drag time.
     */
    private void updateSeekBarAndTimes() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 is treated as unknown and shown as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio179830.this.audioService != null) {
                            if (Audio179830.this.isServicePlayingThisPlaylist()) {
                                Audio179830.this.audioService.seekTo(progress);
                            }
                            Audio179830.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The pause button shows only while the service reports playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed to the manager through a static setter just before the SAVE intent,
     * which names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.action.SAVE", null,
                this, Audio179830_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179830_playlist.json");
        Audio179830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The icons follow the stored preferences rather than the playlists' own mode fields.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getSavedPlaylistMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * A topBarColor of -1 leaves the controls' background unchanged; the icon tint is handled by
     * the one-argument overload.
     */
    @Override
    protected final void applyThemeColors(int topBarColor, int toolbarIconsTheme) {
        if (topBarColor != -1) {
            musicControlsColor = topBarColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(toolbarIconsTheme);
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the ringtone
     * entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenuEnabled) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179830");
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

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * setting is now granted and an action is pending, the flow continues to the storage step;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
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
     * Routes the control buttons. Play hands the local playlist to the service and plays its
     * current index, or 0 without a playlist. Previous and next go to the service only when it
     * holds this playlist; otherwise they move the local index and redraw the list without
     * playing. Shuffle toggles the stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Analytics.logEvent("Audio", "Play", "Audio179830");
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
                if (isServicePlayingThisPlaylist()) {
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
                if (isServicePlayingThisPlaylist()) {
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
                // The toggle reads the stored mode, so it still works when there is no local
                // playlist.
                if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
     * Handles a chosen context entry: the group id selects the action and the item id is the row
     * position, with -1 passed to the base class. Groups 1 to 3 go through the write-settings step
     * when needed, then the storage step, before setAsRingtone. Every recognised group reports
     * handled even when its preconditions fail, and unknown groups fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        boolean handled;
        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // When writing settings is allowed, break skips the write-settings
                            // step. Otherwise requestWriteSettingsPermission stores the same
                            // request code and index, and the flow resumes from onActivityResult.
                            requestStoragePermission(1, menuItemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, menuItemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, menuItemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                    break;
                case 4:
                    if (shareInContextMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // Shares the text buildNowPlayingText makes for the row, falling
                                // back to the app name.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog(3): onPrepareDialog for
                            // dialog 3 reads it to start the fetch, and without it the dialog is
                            // removed with an error toast.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        // Downloads only downloadable, non-live items. The bound cache service is
                        // called directly, and without it the same request goes out as a DOWNLOAD
                        // intent. Group 11 asks for autoplay and group 12 does not.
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
                            Analytics.logEvent("Audio", "Play", "Audio179830");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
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
                case 13:
                    // Cancelling needs the bound cache service; this group has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(menuItemIndex);
                    Analytics.logEvent("Audio", "Play", "Audio179830");
                    break;
                case 15:
                    playTrack(menuItemIndex);
                    Analytics.logEvent("Audio", "Play", "Audio179830");
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current item in this
                    // playlist, so they never affect a track from another list.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart: for the service's current row it seeks to 0 and zeroes the cached
                    // progress. For other rows it only zeroes the cached progress, which needs the
                    // cache service. The list is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean progressReset;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete follows the same pattern as download: a direct call when the cache
                    // service is bound, otherwise a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the controls, wires their clicks, restores saved state, then
     * decides where the playlist comes from. When the manager is idle, an expandable playlist is
     * loaded through it, and a fixed one is built straight from the resource arrays and shown.
     * When the manager is already busy, its broadcast will deliver the playlist. In that case only
     * the flags are computed on a fresh start, and the spinner is shown during an expand.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio179830_activity_title);
        // The controls stub is inflated into R.layout.music_controls; the inflated id NO_ID
        // keeps the stub's own id on the result.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        boolean startProgress;

        //restoring instance state
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog counts as in progress, which makes the
            // playlist load below use an age limit of 0 instead of one day.
            startProgress = trackInfoItem != null ? true : wasShowingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title goes back into the view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            startProgress = false;
        }

        needsListRefresh = false;

        // While the manager is busy, no second load is started here; its result arrives through
        // PlaylistManagerReceiver.
        if (!Audio179830_PlaylistManager.isLoading(this)) {
            //Playlist is expandable if any of the track types are expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179830_track_types,
                    R.array.Audio179830_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, the same limit onRestart passes.
                startPlaylistLoad(!showingTrackInfo && !startProgress ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio179830/playlist_555919_531164_179830";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Audio179830_track_files, R.array.Audio179830_track_titles,
                        R.array.Audio179830_track_descriptions, R.array.Audio179830_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedPlaylistMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        } else {
            // After recreation the flags come from the saved state, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179830_track_types, R.array.Audio179830_track_files);
            }
            if (Audio179830_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys set the media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks for the tints to be taken from the toolbar theme.
        applyThemeColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is shown while it is being fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built once and refilled by onPrepareDialog on every show. Dialog 3's cancel
        // stops a running fetch and removes the dialog, so the next showDialog(3) builds a fresh
        // one. Cancelling when no task exists leaves the state untouched.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio179830.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio179830.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio179830.this.trackInfoTask != null) {
                                Audio179830.this.trackInfoTask.cancel(true);
                                Audio179830.this.trackInfoTask = null;
                                Audio179830.this.trackInfoItem = null;
                                Audio179830.this.removeDialog(3);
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
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only
     * when needRefreshAction is set. Keeping its MenuItem lets showRefreshSpinner swap in the
     * progress view, and a spinner requested earlier is replayed here. The result comes from the
     * base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * After the base class finishes, it cancels a running info fetch, stops the blink timer and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
    }

    /**
     * Share: while the service has a prepared track, the text is listening_to with its now-playing
     * text, skipped when that equals no_track, plus the uri of a remote item. Otherwise the text
     * is built from the local current item, and empty text falls back to the app name. Refresh
     * saves the scroll position before expanding. Shuffle items return false so the base class
     * also sees them, and repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String shareListeningText = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        //Add the now playing text to the message
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareListeningText = getString(R.string.listening_to, nowPlaying);
                        }
                        //Append the track URL to the message
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (shareListeningText.length() > 0) {
                                shareListeningText = shareListeningText + " ";
                            }
                            shareListeningText = shareListeningText + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareListeningText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = shareListeningText.length() == 0
                            ? getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId)) : shareListeningText;
                    //Now sending intent
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179830");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback index on every pause and clears the retained-instance
     * mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, shoutcast and description shows its heading,
     * separator and text only when non-empty, and the title falls back to track_has_no_title. For
     * dialog 3, it starts the fetch whose result later replaces the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleEl = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleEl != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        trackTitleEl.setText(trackTitle);
                    } else {
                        trackTitleEl.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextEl = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextEl != null) {
                        artistTextEl.setText(trackArtist);
                        artistTextEl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextEl != null) {
                        artistTextEl.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextEl = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextEl != null) {
                        albumTextEl.setText(trackAlbum);
                        albumTextEl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextEl != null) {
                        albumTextEl.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextEl = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextEl != null) {
                        yearTextEl.setText(trackYear);
                        yearTextEl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextEl != null) {
                        yearTextEl.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextEl = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextEl != null) {
                        shoutcastTextEl.setText(trackShoutcast);
                        shoutcastTextEl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextEl != null) {
                        shoutcastTextEl.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextEl = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextEl != null) {
                        descriptionTextEl.setText(trackDescription);
                        descriptionTextEl.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new description text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio179830.this.trackInfoScrollY);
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
                    if (descriptionTextEl != null) {
                        descriptionTextEl.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a fetch by item type. Live streams use MetadataFetchTask unless the
            // uri is the last bad one, and a null result marks the uri bad. Assets use
            // AssetInfoTask on an asset file descriptor, and anything else uses StreamInfoTask.
            // Each path ends in showTrackInfo, which swaps dialog 3 for dialog 2. With no item,
            // the dialog is removed and an error toast is shown.
            final AudioItem localItem = this.trackInfoItem;
            if (localItem != null) {
                if (localItem.type.isLiveStream()) {
                    if (isDifferentFromLastBadHtml(localItem.uri)) {
                        //This is a URL not in the "bad" list
                        this.trackInfoItem = localItem;
                        TrackInfoListener metadataListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                TrackMetadata metadata = result;
                                if (metadata == null) {
                                    Audio179830.this.lastBad7Html = localItem.uri;
                                }
                                Audio179830.this.showTrackInfo(localItem, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{localItem.uri});
                    } else {
                        showTrackInfo(localItem, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = localItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata result) {
                            Audio179830.this.showTrackInfo(localItem, result);
                        }
                    };
                    if (localItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = localItem.uri;
                            String playlistPath = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the uri: for folder
                            // "music" and uri "a.mp3" it opens "music/a.mp3", and with no folder
                            // it opens "a.mp3".
                            String path = playlistPath != null && !"".equals(playlistPath)
                                    ? playlistPath + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException assetEx) {
                            // If the asset cannot be opened, the fetch state is cleared and empty
                            // info is shown, posted so it runs after the current dialog
                            // preparation finishes.
                            assetEx.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio179830.this.showTrackInfo(localItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{localItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio179830.this.removeDialog(3);
                            Toast.makeText(Audio179830.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the stored shuffle and
     * repeat modes; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ends the storage step. Request codes 1, 2 and 3 become ringtone types 1, 2 and 4 for the
     * pending row, and a denial or an empty result array does nothing. The pending values are
     * cleared for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is renewed from the manager's stored status.
     * EXPANDED means expand again from resources, and SAVED means load the saved file with a
     * one-day limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179830_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks that the instance is being retained across a configuration change; the next onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields onCreate restores, under the same keys. The scroll offset is captured only
     * while dialog 2 is up; otherwise the key is absent and onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind exists or is in flight. It registers the three
     * receivers, each only if absent, since onStop nulls them after unregistering. The seek bar is
     * refreshed at once, and again by onServiceConnected when a bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastPlayMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarAndTimes();
    }

    /**
     * Mirrors onStart: it saves an expandable playlist unless the manager is already saving,
     * cancels the cache task, unbinds and unregisters. Dropping trackTitleView and seekBar forces
     * fresh lookups after a restart, and hiding the spinner also clears any pending spinner
     * request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio179830_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(playerServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {}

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
     * Applies playlist manager results. LOADED and EXPANDED replace the local playlist with the
     * manager's current one, reapply the stored modes, reconcile with the service and redraw;
     * LOADED also saves the playlist and refreshes the seek bar. NOT_LOADED falls back to
     * expanding from resources, and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateServicePlaylist = true;
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the new playlist is handed to the
                // service directly only if the service is connected and has no playlist or one
                // that isSameAs the old local one. When this stays true, audioService is non-null,
                // which the handover below relies on.
                if (Audio179830.this.audioService == null
                        || Audio179830.this.audioService.getPlaylist() != null
                        && !Audio179830.this.audioService.getPlaylist().isSameAs(Audio179830.this.playlist)) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio179830.this.getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio179830.this.getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio179830_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio179830.this.playlist = loadedPlaylist;
                    Audio179830.this.playlist.repeatMode = repeatMode;
                    Audio179830.this.playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist may already hand the playlist over; the direct handover
                    // below repeats it when the service was following this list.
                    Audio179830.this.syncServicePlaylist(Audio179830.this.playlist);
                    Audio179830.this.refreshTrackList();
                    Audio179830.this.updateModeIndicators();
                    // The loaded playlist is written back at once through savePlaylist, with the
                    // stored modes applied.
                    Audio179830.this.savePlaylist();
                    if (updateServicePlaylist) {
                        Audio179830.this.audioService.setPlaylist(Audio179830.this.playlist);
                        Audio179830.this.audioService.retryCount = 0;
                    }
                    Audio179830.this.updateSeekBarAndTimes();
                    // Restarts the blinking time when the loaded list is the one the service has
                    // paused.
                    if (Audio179830.this.audioService != null && Audio179830.this.isServicePlayingThisPlaylist()
                            && Audio179830.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio179830.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio179830.this.expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio179830.this.audioService == null
                        || Audio179830.this.audioService.getPlaylist() != null
                        && !Audio179830.this.audioService.getPlaylist().isSameAs(Audio179830.this.playlist)) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio179830.this.getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio179830.this.getSavedPlaylistMode();
                Playlist expandedPlaylist = Audio179830_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio179830.this.playlist = expandedPlaylist;
                    Audio179830.this.playlist.repeatMode = repeatMode;
                    Audio179830.this.playlist.shuffleMode = playlistMode;
                    Audio179830.this.syncServicePlaylist(Audio179830.this.playlist);
                    Audio179830.this.refreshTrackList();
                    Audio179830.this.updateModeIndicators();
                    if (updateServicePlaylist) {
                        Audio179830.this.audioService.setPlaylist(Audio179830.this.playlist);
                        Audio179830.this.audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio179830.this.hideRefreshSpinner();
            } else if (!"com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179830.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
                    // does not know.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            Audio179830.this.hideRefreshSpinner();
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
     * Mirrors service broadcasts onto the screen, but only while the service holds this playlist;
     * broadcasts that arrive while it holds another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio179830.this.isServicePlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if (state == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing shows the pause button, a zero position and the new title. Stopped
                    // resets the bar, shows play and blanks the title unless it already reads
                    // no_track. Playing refreshes everything from the service, which also restarts
                    // the seek updater. Paused shows play and starts blinking. Every recognised
                    // state change then redraws the list.
                    switch (playbackState) {
                        case Preparing:
                            if (Audio179830.this.audioService != null) {
                                Audio179830.this.setTrackTitle(Audio179830.this.audioService.getNowPlayingText());
                            }
                            Audio179830.this.updatePlayPauseButtons(true);
                            Audio179830.this.stopBlinking();
                            if (Audio179830.this.seekBar != null) {
                                Audio179830.this.seekBar.setProgress(0);
                            }
                            Audio179830.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio179830.this.resetSeekBar();
                            Audio179830.this.updatePlayPauseButtons(false);
                            Audio179830.this.stopBlinking();
                            if (Audio179830.this.statusText != null
                                    && !Audio179830.this.statusText.equals(Audio179830.this.getString(R.string.no_track))) {
                                Audio179830.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio179830.this.updateSeekBarAndTimes();
                            Audio179830.this.updatePlayPauseButtons(true);
                            Audio179830.this.stopBlinking();
                            break;
                        case Paused:
                            Audio179830.this.updatePlayPauseButtons(false);
                            Audio179830.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio179830.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and the time text directly, with 0 when the
                    // extra is missing; nothing happens while the bar reference is null.
                    if (Audio179830.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        Audio179830.this.seekBar.setProgress(seekPosition);
                        Audio179830.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes no_track. While the service is stopped, a
                    // non-empty text is blanked unless the title already reads no_track, in line
                    // with the Stopped handling above.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio179830.this.audioService != null
                                && Audio179830.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio179830.this.statusText != null
                                && !Audio179830.this.statusText.equals(Audio179830.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio179830.this.getString(R.string.no_track);
                    }
                    Audio179830.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, and a missing message leaves the title
                    // as it was.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio179830.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields on a worker
         * thread.
         */
        Audio179830 activity;

        /**
         * For each playlist item known to the cache, the saved flag is kept only when file
         * checking is enabled and the file exists. A QUEUED item is downloaded again when
         * auto-download is on. A PLAYING or STREAMING mark on anything but the service's current
         * item becomes STOPPED. The current item is then marked STREAMING, PLAYING or PAUSED from
         * the service. Without a player service only the saved-flag check runs, and cancellation
         * stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved && !(verifyFiles && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).saved
                                    && !(verifyFiles && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The result reports whether any cache mark was changed during the run.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when a run that was not cancelled changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listener that passes fetched metadata to showTrackInfo; for error codes -3 and -1 it stores
     * the error content in lastBad7Html.
     */
    static final class Audio179830$16 implements TrackInfoListener {
    	final Audio179830 activity;
    	final AudioItem item;

    	Audio179830$16(Audio179830 audio, AudioItem item) {
    		this.activity = audio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata trackMetadata) {
    		activity.showTrackInfo(item, trackMetadata);
    	}

    	public final void onError(String errorContent, int errorCode) {
    		switch (errorCode) {
    		case -3:
    		case -1:
    			activity.lastBad7Html = errorContent;
    			break;
    		default:
    			break;
    		}
    	}
    }

    /**
     * Listener for media metadata. It removes the progress dialog and fills dialog 2 with the
     * item's title and description and the metadata's artist, album and year, all empty when the
     * result is null. It leaves the shoutcast section empty, opens dialog 2 and logs the event.
     */
    static final class Audio179830$17 implements TrackInfoListener {
    	final Audio179830 activity;
    	final AudioItem item;

    	Audio179830$17(Audio179830 audio, AudioItem item) {
    		this.activity = audio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata metadata) {
    		activity.removeDialog(3);
    		activity.trackTitle = item.title;
    		if (metadata != null) {
    			activity.trackArtist = metadata.artist;
    			activity.trackAlbum = metadata.album;
    			activity.trackYear = metadata.year;
    		} else {
    			activity.trackArtist = "";
    			activity.trackAlbum = "";
    			activity.trackYear = "";
    		}
    		activity.trackShoutcast = "";
    		activity.trackDescription = item.description;
    		activity.showingTrackInfo = true;
    		activity.showDialog(2);
    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Removes the progress dialog and opens dialog 2 with only the item's title and description,
     * then logs an asset descriptor error.
     */
    static final class Audio179830$18 implements Runnable {
    	final Audio179830 activity;
    	final AudioItem item;

    	Audio179830$18(Audio179830 audio, AudioItem item) {
    		this.activity = audio;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		activity.removeDialog(3);
    		activity.trackTitle = item.title;
    		activity.trackArtist = "";
    		activity.trackAlbum = "";
    		activity.trackYear = "";
    		activity.trackShoutcast = "";
    		activity.trackDescription = item.description;
    		activity.showingTrackInfo = true;
    		activity.showDialog(2);
    		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Removes the progress dialog and shows the unable_to_get_track_info toast instead of any
     * track info.
     */
    static final class Audio179830$19 implements Runnable {
    	final Audio179830 activity;

    	Audio179830$19(Audio179830 audio) {
    		this.activity = audio;
    	}

    	@Override
    	public final void run() {
    		activity.removeDialog(3);
    		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
