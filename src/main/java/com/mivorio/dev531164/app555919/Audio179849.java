/*
 * Drives an audio player screen that lists a playlist in a RecyclerView and controls playback
 * through a bound AudioService. The playlist is either built directly from array resources or
 * loaded and expanded by Audio179849_PlaylistManager, which answers through broadcasts; each
 * loaded playlist goes through syncServicePlaylist so the service's current track survives the
 * swap. Service broadcasts about state, position, now-playing text and errors update the seek bar,
 * times, title and play/pause buttons, while a self-reposting Runnable and a blink timer move the
 * position during playback and flash it while paused. Shuffle and repeat modes are stored in
 * shared preferences and read back from there. Context-menu actions set a track as ringtone,
 * notification or alarm sound after a write-settings then storage permission chain, share text,
 * fetch track info into a dialog, or drive AudioCacheService downloads. The three receivers and
 * the service binding are set up in onStart and released in onStop.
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

// Activity for the Audio screen: binds to the AudioService, shows the playlist and the
// player controls, and handles the ringtone, share and track info actions.
public class Audio179849 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
                PlaylistAdapter.ItemClickListener {

    private static boolean initialLoad = true;

    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it
     * whether ads are enabled for this activity under the key "none".
     */
    private static MivorioActivity.AdHelper sAdGate = new MivorioActivity.AdHelper();

    /**
     * Passed to AdsConfig.getAppName to build the fallback share text when a track yields no
     * description.
     */
    int appNameId = -1;

    // The current AudioService instance to which we are bound.
    private AudioService audioService;

    // Receiver for messages from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for messages from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for messages from the playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled with interruption and cleared in onStop, so a cache pass does not keep running for
     * a screen that is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info view and its contents
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView; captured in
     * onSaveInstanceState while the dialog shows, reapplied by a posted scrollTo in
     * onPrepareDialog, and reset to 0 each time showTrackInfo fills the dialog for a new item.
     */
    int trackInfoScrollY;
    /**
     * These strings are the track info dialog's content. showTrackInfo and the listener classes at
     * the end of the file write them, onSaveInstanceState and onCreate carry them across
     * recreation, and onPrepareDialog hides the heading, divider and text of any field that is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track to get track info for
    AudioItem pendingTrackItem;

    // Task object currently getting track info
    Cancellable trackInfoTask;

    /**
     * Set from a track-info listener when the fetch reports error code -3 or -1, and compared with
     * item URIs by isNewTrackInfo; declared volatile so a write made on any thread is visible to
     * the UI thread reading it. Saved under the key LastBad7Html.
     */
    volatile String lastBadTrackInfoHtml;

    // True if the current playlist is expandable
    private boolean playlistExpandable;

    /**
     * When true, the next place able to start playback plays track 0 and clears the flag:
     * onServiceConnected does so unconditionally, refreshTrackList only when the service is
     * stopped or paused on another playlist. onCreate resets it to false.
     */
    private boolean pendingScrollRefresh;

    // True while the current instance is retained during a configuration change
    private boolean retainingConfig;

    /**
     * Set in onCreate; playTrack, onClick, the receivers and refreshTrackList all read its
     * adapter, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The refresh item of the options menu, if present.
    private MenuItem refreshMenuItem;

    // If true, the refresh progress is shown as soon as the refresh menu item exists.
    private boolean refreshSpinning;

    // If false, the refresh action is removed from the options menu.
    private boolean needRefreshAction;

    // True if the track info dialog is showing
    boolean showingTrackInfo;

    /**
     * This screen's own playlist. Comparing it with the service's playlist through isSameAs
     * decides whether the service is playing this screen's tracks, and that test gates most UI
     * updates, skips and the broadcast receiver.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    // The current track playback position indicator
    private SeekBar seekBar;
    // The current track playback time indicator
    private TextView currentTimeView;
    // The current track total time indicator
    private TextView totalTimeView;
    // The current track title
    private TextView trackTitleView;

    /**
     * Looked up lazily and cached; updatePlayPauseVisibility keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // The request type and track index of a pending "set as sound" operation
    private int pendingSoundType = NO_SOUND_TYPE;
    private int pendingTrackIndex = NO_TRACK_INDEX;
    /**
     * These sentinels mean no set-as-sound request is pending; every path that finishes, declines
     * or cancels such a request resets both pending fields to them, and onActivityResult only
     * continues when neither is a sentinel.
     */
    private static final int NO_TRACK_INDEX = -1;
    private static final int NO_SOUND_TYPE = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // A single toast, so only one message is shown at a time
    private Toast toast = null;

    /**
     * Both are overwritten by applyColors, which onCreate calls with -1, so these starting values
     * only matter for anything tinted before that call.
     */
    private int colorActive = -536870913;
    private int colorInactive = -536870913;

    /**
     * Set by applyThemeColors when it receives a color other than -1, and used as the background
     * of the music controls layout.
     */
    private int toolbarColor;

    // The current status message
    private String statusText;

    // True if we are bound to the service
    private boolean serviceBound = false;

    // True while waiting for onServiceConnected
    private boolean serviceBinding = false;

    /**
     * Filled in by cacheConnection. While it is null, the download and delete-cached actions fall
     * back to starting AudioCacheService with an intent, while remove and the cache part of
     * reset-position are skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // True if ringtone, notification and/or alarm sounds are enabled
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected,
     * so an entry is neither offered nor acted on while its flag is false.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    // True if the share action is enabled
    private boolean shareEnabled = true;

    // True if the share action button is on the app bar
    private boolean showShareAction = true;

    // The current visibility of the blinking time indicator
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted here run on the UI
     * thread; track info code posts dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog mechanism: preparing the
     * getting-info dialog starts the fetch, and the info dialog shows what it found.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu entries use these values as their group id while the item id carries the track
     * index; onContextItemSelected switches on the group. The ringtone, notification and alarm
     * values also serve as permission request codes.
     */
    private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ITEM_ALARM = 3;
    private static final int CONTEXT_MENU_ITEM_SHARE = 4;

    /**
     * Download-and-play and download-only differ only in the autoplay flag given to
     * AudioCacheService, either to its download method or as the AUTOPLAY extra.
     */
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_ITEM_REMOVE = 13;

    private static final int CONTEXT_MENU_ITEM_PLAY = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_TRACK = 15;

    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;

    private static final int CONTEXT_MENU_ITEM_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE_CACHED = 19;

    // Handle service startup and update the UI.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service object through serviceRef, so from here on the
            // activity calls the service's methods directly rather than only sending intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh the controls now that state can be read from the service; a pause that began
            // before this binding also gets the blinking time indicator.
            updatePlaybackUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            // If the service holds a non-empty playlist that isSameAs ours, the service's object
            // is adopted so both sides share one current index and state; if it has none or an
            // empty one, ours is handed over. A non-empty, different service playlist is left
            // untouched, so another screen's playback is not replaced.
            if (Audio179849.this.playlist != null && audioService != null) {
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending start from the top is handled here because playTrack needs
                // audioService, which is only available from this point.
                if (Audio179849.this.pendingScrollRefresh) {
                    Audio179849.this.playTrack(0);
                    Audio179849.this.pendingScrollRefresh = false;
                }
            }
            // Icons follow the stored modes, which getPlaylistMode and getRepeatMode read from
            // shared preferences.
            Audio179849.this.updateShuffleIcon(Audio179849.this.getPlaylistMode());
            Audio179849.this.updateRepeatIcon(Audio179849.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio179849.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio179849.this.cacheServiceBound = true;
            // Once bound, the cache service's requestPlay is called with this screen's cache file
            // name.
            Audio179849.this.audioCacheService.requestPlay("Audio179849_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio179849.this.cacheServiceBound = false;
            // The playlist loader reference is dropped together with the cache binding.
            Audio179849.this.playlistLoader = null;
        }
    };

    // Blinks the current time indicator while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if blinkVisible is true and hides it otherwise, then flips
            // the flag, so two ticks make one hidden-and-shown cycle. The receiver's Preparing,
            // Stopped and Playing cases stop the timer and force the view visible so it is not
            // left hidden.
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

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posted on the seek bar, so it runs on the UI thread. It reposts itself every 1000 ms
            // only while the service reports playing, so the loop ends on its own at pause or stop
            // and updatePlaybackUi starts it again.
            if (Audio179849.this.audioService != null) {
                if (Audio179849.this.seekBar != null) {
                    int seekBarPosition = Audio179849.this
                            .audioService.getPosition();
                    // A position of -1 means none is known; the bar receives -1, which the
                    // progress bar clamps to its minimum, and the label shows 0:00.
                    if (seekBarPosition != -1) {
                        Audio179849.this.seekBar
                                .setProgress(seekBarPosition);
                        Audio179849.this.setCurrentTime(TimeFormatter.format(seekBarPosition));
                    } else {
                        Audio179849.this.seekBar.setProgress(seekBarPosition);
                        Audio179849.this.setCurrentTime("0:00");
                    }
                    if (Audio179849.this.audioService.isPlaying()) {
                        Audio179849.this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Show a message in the single toast.
    private void showToast(String message) {
        // One Toast is reused and only its text changes, so a new message replaces the one on
        // screen instead of queueing behind it; null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Build the "listening to" text for the given track.
    private String describeTrack(AudioItem track) {
        String trackDescription;
        if (track != null) {
            trackDescription = track.title;
            if (trackDescription != null && trackDescription.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;

                // Builds "title (parts)" from whichever of artist, album and year are non-empty,
                // joined by ", "; e.g. title T, artist A, empty album, year Y gives "T (A, Y)",
                // and with all three empty the title stands alone.
                boolean defArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean defAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean defYear = (trackYear != null) && (trackYear.length() > 0);
                if (defArtist || defAlbum || defYear) {
                    String aboutTrack = trackDescription + " (";
                    if (defArtist) {
                        aboutTrack += trackArtist;
                        if (defAlbum) {
                            aboutTrack += ", " + trackAlbum;
                        }
                        if (defYear) {
                            aboutTrack += ", " + trackYear;
                        }
                    } else if (defAlbum) {
                        aboutTrack += trackAlbum;
                        if (defYear) {
                            aboutTrack += ", " + trackYear;
                        }
                    } else if (defYear) {
                        aboutTrack += trackYear;
                    }
                    trackDescription = aboutTrack + ")";
                }

                // For a remote track the URI is appended after a space, so shared text carries the
                // link.
                if (track.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += track.uri;
                }
            } else {
                // Fall back to the file name
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackDescription = track.uri;
                } else {
                    trackDescription = "";
                }
            }
        } else {
            trackDescription = "";
        }
        // The result is always the listening_to resource formatted with the description, even when
        // the description is empty.
        return this.getString(R.string.listening_to, trackDescription);
    }

    // Load the playlist from persistent storage
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Starts the playlist manager with the LOAD action; the outcome arrives later as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. The age limit is
        // forwarded as the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0.
        Intent intent = new Intent(
                "com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.action.LOAD",
                null, this, Audio179849_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179849_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    // Show the track info dialog for the given AudioItem and TrackMetadata
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The pending fetch is forgotten first, so cancelling the progress dialog afterwards finds
        // no task to cancel. The dialog work is posted to the handler, so it runs on the UI thread
        // whichever thread invokes this method.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No metadata, or the very instance returned by TrackMetadata.empty(), shows
                    // only the item title and leaves trackInfoShoutcast empty, which
                    // onPrepareDialog then hides.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line;
                        // e.g. item title R and song title S produce "R", an empty line, then "S".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; listeners,
                        // peak, maximum and bitrate then follow on their own lines.
                        String info = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        info += newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        info += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        info += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        info += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = info;
                    }
                    // This path has no tag data, so artist, album and year are cleared and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label depends on whether this item's URI differs from the last one
                    // recorded as giving bad info.
                    if (isNewTrackInfo(item.uri))
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // Save the playlist to persistent storage.
    private void savePlaylist() {
        // The playlist reaches the manager through its static setter, not the intent, so it must
        // be set before startService; the outcome comes back as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.action.SAVE", null,
                this, Audio179849_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179849_playlist.json");
        Audio179849_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Update the shuffle-mode icon and its color.
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unlisted value show the shuffle drawable with the inactive tint;
        // SHUFFLE only switches the tint to active and keeps the drawable already set.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the shuffle mode on the local and the service playlist and remember it.
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String notify) {
        // Both the local and the service playlist receive the mode. Choosing SHUFFLE always
        // reshuffles the local list, while the service list is shuffled only when there is no
        // local list or hasSameOrder reports an order different from it.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !serviceList.hasSameOrder(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);

        // Save the value to persistent storage.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE; getPlaylistMode parses it back with
                // valueOf, so renaming a ShuffleMode constant would make a previously stored value
                // throw IllegalArgumentException. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Only taps on the shuffle icon pass a message; menu selections pass null and show no
        // toast.
        if (notify != null && notify.length() > 0) {
            this.showToast(notify);
        }
    }

    // Update the repeat-mode icon and its color.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and any unlisted value use the plain repeat drawable tinted inactive, ONE_TRACK
        // swaps to the repeat-one drawable tinted active, and ALL_TRACKS uses the plain drawable
        // tinted active.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                // Of the two setColorFilter calls here, the later SRC_IN filter with colorActive
                // is the one left in effect.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the repeat mode on the service and the local playlist and remember it.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notify) {
        // The service gets the mode through its own setter, the local playlist field is set
        // directly, and the choice is stored under REPEAT_MODE in the same preferences file as the
        // shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        // Save the value to persistent storage.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notify != null && notify.length() > 0) {
            this.showToast(notify);
        }
    }

    // Show a dialog with the given message, one listener for both buttons, and a cancel listener.
    private void showConfirmDialog(String clearMessage,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers dismissal by back press
        // or touching outside.
        new AlertDialog.Builder(this)
                .setMessage(clearMessage).setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Update the visibility of the pause and play buttons
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause is shown only when the service is playing and its playlist isSameAs this screen's;
        // while the service plays another screen's list, this screen shows Play.
        boolean pause = isPlaying && this.isServicePlayingPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            if (pause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (pause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the url differs from the last one that gave bad track info.
    private boolean isNewTrackInfo(String url) {
        // A null URL is never new. Any other URL is new unless it equals the last recorded bad
        // value, so while none is recorded every non-null URL counts as new.
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    /**
     * Second step of setting a sound: records the request, then sets the sound at once if
     * WRITE_EXTERNAL_STORAGE is already held, otherwise asks for it, after an explanation dialog
     * when the system suggests one. The permission request code is the sound type itself, so
     * onRequestPermissionsResult knows which sound to set and takes the track from
     * pendingTrackIndex.
     */
    private void requestStoragePermission(final int soundType, final int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog precedes a repeated request; declining or cancelling it clears
            // the pending request, and only OK leads to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingSoundType rather than the
                                        // parameter; both hold the same value unless another
                                        // request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio179849.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Audio179849.this.pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio179849.this.pendingSoundType = NO_SOUND_TYPE;
                                        Audio179849.this.pendingTrackIndex = NO_TRACK_INDEX;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio179849.this.pendingSoundType = NO_SOUND_TYPE;
                                Audio179849.this.pendingTrackIndex = NO_TRACK_INDEX;
                            }
                        });

            } else {
                // Without a rationale to show, the system prompt appears straight away with the
                // sound type as request code.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, soundType);

            }
        } else {
            // Has permission: set the track as the requested kind of sound
            switch (soundType) {
                case CONTEXT_MENU_ITEM_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_ITEM_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ITEM_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback follows in this branch, so the pending request is cleared
            // here.
            this.pendingSoundType = NO_SOUND_TYPE;
            this.pendingTrackIndex = NO_TRACK_INDEX;
        }
    }

    /**
     * First step when system settings cannot be written: after the user confirms, the system's
     * manage-write-settings screen opens for this package with REQUEST_WRITE_SETTINGS_PERMISSION,
     * and onActivityResult rechecks canWriteSettings and continues with requestStoragePermission
     * using the stored pending values.
     */
    private void requestSettingsPermission(final int soundType, final int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI scopes the system settings screen to this app's
                                // own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                                Audio179849.this.startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio179849.this.pendingSoundType = NO_SOUND_TYPE;
                                Audio179849.this.pendingTrackIndex = NO_TRACK_INDEX;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio179849.this.pendingSoundType = NO_SOUND_TYPE;
                        Audio179849.this.pendingTrackIndex = NO_TRACK_INDEX;
                    }
                });
    }

    // Set the total time.
    private void setTotalTime(String totalTime) {
        // The view is cached on first use; a layout without it leaves the call without effect.
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    // Apply the control colors; -1 takes the color from the toolbar theme.
    private void applyColors(int itemColor) {
        // An itemColor of -1 takes the active color from the text color of the theme named by the
        // toolbar_theme attribute; without such a theme colorActive keeps its current value.
        // colorInactive then starts as colorActive and, when the theme exists, is derived from it
        // by ThemeUtils.getInactiveColor.
        if (itemColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.colorActive = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.colorActive = itemColor;
        }
        this.colorInactive = colorActive;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), colorActive);
        }
        // Play, pause, previous, next, the title and both time labels get the active color; the
        // shuffle and repeat indicators start with the inactive one until updateShuffleIcon and
        // updateRepeatIcon tint them per mode.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(colorActive);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(colorActive);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(colorActive);
        }
    }

    // ============================= MivorioActivity ========================== //
    @Override
    protected final void applyThemeColors(int itemColor, int itemPrimaryColorDark) {
        // An itemColor of -1 leaves the controls' background as it was; the dark primary color
        // goes on to applyColors, where -1 again means take the color from the theme.
        if (itemColor != -1) {
            this.toolbarColor = itemColor;
            LinearLayout layout
                    = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(itemPrimaryColorDark);
    }
    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }
    @Override
    protected final boolean shouldShowAds() {
        return sAdGate.isEnabled(this, "none");
    }
    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fill the context menu for a track: track info, ringtone, notification sound,
     * alarm sound and share.
     *
     * @param menu the actual context-menu
     * @param trackIndex the track index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added without a playlist or for an invalid index. The action travels as the
        // group id and the track index as the item id, which is how onContextItemSelected reads
        // them back.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the index yields an item; otherwise
                // the header falls back to a generic title.
                menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware; hasPhoneHardware counts a missing
            // TelephonyManager as present.
            if (this.ringtoneEnabled && this.hasPhoneHardware()) {
                menu.add(CONTEXT_MENU_ITEM_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(CONTEXT_MENU_ITEM_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(CONTEXT_MENU_ITEM_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_ITEM_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Start playing the track at the given index.
    private void playTrack(int trackIndex) {
        // The index is set on the local playlist first, so the service later receives a playlist
        // already pointing at the chosen track. Without an adapter item or a service, that index
        // change is all that happens.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            // The play intent goes through startService, so the service is started and not only
            // bound; TRACK_INDEX names the track to play.
            Intent triggerPlayIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            triggerPlayIntent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
            this.startService(triggerPlayIntent);
            // Dropping the cached title view makes updatePlaybackUi set the title from the service
            // again, since it only does so while this reference is null.
            this.trackTitleView = null;
            // When not yet bound, binding with the same intent lets onServiceConnected refresh the
            // controls; when bound, they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(triggerPlayIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    // Hand the given playlist to the service, keeping the service's current track if it
    // plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is simply handed over. Otherwise, when the
        // service's list does not match the current local playlist but isSameAs the new one, the
        // new list's current index is moved to the track the service is playing; a service list
        // that matches neither returns early and keeps its own playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list matches the local playlist, the current index of the new
                // list is left as it is.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when its item is the service's current
                    // item; otherwise the new list is searched for that item, first by identity
                    // through indexOf, then by URI. E.g. with index -1 and the playing item found
                    // at position 6 of the new list, the new current index becomes 6.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        AudioItem servicePlayingTrack = this.audioService.getCurrentItem();
                        if (servicePlayingTrack != null) {
                            playlistIndex = newPlaylist.indexOf(servicePlayingTrack);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(servicePlayingTrack.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes the service's playback state, which saveListState later
                // stores under playerState.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The retry count restarts with every playlist the service receives.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    // Receiver for AudioService status changes.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent message) {
            String action = message.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another screen's playback never changes these controls.
            if (Audio179849.this.isServicePlayingPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String state = message.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    message.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if (state == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    }
                    catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // A new track is loading: show its title, show Pause, stop blinking and
                        // reset the position to 0:00.
                        case Preparing:
                            if (Audio179849.this.audioService != null) {
                                Audio179849.this.setTrackTitle(Audio179849.this.audioService.getNowPlayingText());
                            }
                            Audio179849.this.updatePlayPauseVisibility(true);
                            if (Audio179849.this.blinkTimer != null && Audio179849.this.currentTimeView != null) {
                                blinkTimer.stop();
                                Audio179849.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio179849.this.seekBar != null) {
                                Audio179849.this.seekBar.setProgress(0);
                            }
                            Audio179849.this.setCurrentTime("0:00");
                            break;
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        case Stopped:
                            if (Audio179849.this.seekBar == null)
                                Audio179849.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (Audio179849.this.seekBar != null)
                                Audio179849.this.seekBar.setProgress(0);
                            Audio179849.this.setCurrentTime("0:00");
                            Audio179849.this.updatePlayPauseVisibility(false);
                            if (Audio179849.this.blinkTimer != null && Audio179849.this.currentTimeView != null) {
                                blinkTimer.stop();
                                Audio179849.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it currently reads no_track, so a
                            // stopped player keeps a no-track message but loses a stale track
                            // name.
                            if (statusText != null && !statusText.equals(Audio179849.this.getString(R.string.no_track))) {
                                Audio179849.this.setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi reads duration and position from the service and starts
                        // the once-a-second progress loop.
                        case Playing:
                            Audio179849.this.updatePlaybackUi();
                            Audio179849.this
                                    .updatePlayPauseVisibility(true);
                            if (Audio179849.this.blinkTimer != null && Audio179849.this.currentTimeView != null) {
                                blinkTimer.stop();
                                Audio179849.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The blink timer started here runs until the next Preparing, Playing or
                        // Stopped broadcast stops it.
                        case Paused:
                            Audio179849.this
                                    .updatePlayPauseVisibility(false);
                            if (Audio179849.this.blinkTimer != null) {
                                Audio179849.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraw the list icons.
                    RecyclerView.Adapter adapter = Audio179849.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and the label even when the progress loop
                    // is not running; a missing extra counts as 0.
                    if (Audio179849.this.seekBar != null) {
                        int seekPosition = message.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        Audio179849.this.seekBar.setProgress(seekPosition);
                        Audio179849.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = message.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio179849.this.getString(R.string.no_track);
                    }
                    else {
                        // While the service is stopped, a non-empty text is blanked unless the
                        // title already shows no_track, matching the Stopped case above.
                        if (Audio179849.this.audioService != null
                                && Audio179849.this.audioService
                                .getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(Audio179849.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    Audio179849.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; TRACK_CHANGED broadcasts reach this
                    // receiver but change nothing.
                    String errorMessage = message.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio179849.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Receiver for SetRingtoneService status changes.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent message) {
            String action = message.getAction();
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receiver for playlist manager status changes.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent message) {
            String action = message.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one that isSameAs the old local list, meaning this screen's list is the
                // service's queue.
                boolean syncedPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep the modes; the loaded playlist does not carry them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The loaded playlist comes through the manager's static holder, not through the
                // broadcast.
                Playlist loadedPlaylist = Audio179849_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The service is synced first so the new list's current index follows the
                    // playing track, then the list is redrawn with that index and the result
                    // saved.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // If this screen's list was the service's queue before the load, the new
                    // object replaces it outright; this also covers the early return in
                    // syncServicePlaylist.
                    if (syncedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    Audio179849.this.updatePlaybackUi();

                    // A service paused on this playlist gets its blinking time indicator back
                    // after the redraw.
                    if (Audio179849.this.audioService != null && Audio179849.this.isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from resources; the result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED without saving here, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean syncedPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio179849_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh spinner is hidden whether or not an expanded playlist came back.
                Audio179849.this.hideRefreshSpinner();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; a missing extra ends handling.
                String statusValue = message.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a name the enum lacks. Only
                    // ERROR_EXPANDING has an effect: it stops the spinner started by
                    // expandPlaylist.
                    PlaylistStatus statusValueEnum = PlaylistStatus.valueOf(statusValue);
                    switch (statusValueEnum) {
                        case ERROR_EXPANDING:
                            Audio179849.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent message) {
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause so refreshTrackList can scroll back to it.
     */
    @Override protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingConfig = false;
    }

    /**
     * Saves the in-flight track info item, the last bad URL, the dialog contents and scroll
     * offset, the refresh spinner and action flags, expandability and the status text; onCreate
     * reads them back, not onRestoreInstanceState.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a fetch is waiting, so after recreation onCreate
        // knows whether to restore track info.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadTrackInfoHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        // refreshSpinning is saved under StartProgressWhenActionReady so the spinner reappears
        // once the recreated menu has a refresh item.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onStart() {
        super.onStart();

        // Picked up on every start, so a changed preference takes effect when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; serviceBinding blocks a second bind
        // while one is in flight.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so one start registers each receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerAppReceiver(playlistReceiver, filter);
            }
        }
        // Draws whatever state is known now; the service connection refreshes again when binding
        // completes.
        this.updatePlaybackUi();
    }

    @Override protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable
                && !Audio179849_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the background pass; onPostExecute skips its redraw for a
        // cancelled task.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Pairs with the bind in onStart; clearing both flags lets the next onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next use looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is cleared and its deferred request forgotten.
        this.hideRefreshSpinner();
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index.
        int trackIndex = item.getItemId();
        boolean returnResult;
        // An item id of -1 is not a track and goes to the superclass; recognised groups return
        // true, and unknown groups also fall through to the superclass.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_ITEM_RINGTONE:
                    // Setting a sound checks write-settings access first: without it
                    // requestSettingsPermission asks for that and resumes through
                    // onActivityResult; with it the storage step follows directly.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_ITEM_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_ITEM_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_ITEM_NOTIFICATION, trackIndex);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_ITEM_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_ALARM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_ITEM_ALARM, trackIndex);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_ITEM_ALARM, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_SHARE:
                    if (this.shareEnabled) {
                        // The share intent is only started when an item was found; otherwise a
                        // toast explains why nothing happens.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);
                                // The listening_to result is never empty, so this app-name
                                // fallback applies only if describeTrack ever returns an empty
                                // string.
                                if (shareText.length() == 0)
                                    shareText = this.getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The item is stored and the progress dialog shown; the fetch itself
                            // starts in onPrepareDialog, which reads pendingTrackItem.
                            this.pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Live streams and non-downloadable items are not sent to the cache. A
                        // bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it with AUTOPLAY true.
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        trackItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179849");
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        trackItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_REMOVE:
                    // Removing needs the bound cache service; without it the entry is ignored.
                    if (playlist != null && this.audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Both play entries start the chosen track through playTrack.
                case CONTEXT_MENU_ITEM_PLAY:
                    this.playTrack(trackIndex);
                    Analytics.logEvent("Audio", "Play", "Audio179849");
                    break;
                case CONTEXT_MENU_ITEM_PLAY_TRACK:
                    this.playTrack(trackIndex);
                    Analytics.logEvent("Audio", "Play", "Audio179849");
                    break;
                case CONTEXT_MENU_ITEM_PAUSE:
                    // Pause and stop act only on the current track of the playlist the service is
                    // playing; for any other track nothing is sent.
                    if (this.audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case CONTEXT_MENU_ITEM_STOP:
                    if (this.audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case CONTEXT_MENU_ITEM_RESET_POSITION:
                    // For the playing track both the player position and the stored cache progress
                    // go to 0; for any other track only the cache progress is reset. The list is
                    // redrawn only when one of those happened.
                    if (this.audioService != null && playlist != null) {
                        boolean uiChanged;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            uiChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            uiChanged = true;
                        }
                        else {
                            uiChanged = false;
                        }
                        if (uiChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the URI starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI",
                                        trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            returnResult = true;
        }
        else {
            returnResult = super.onContextItemSelected(item);
        }
        return returnResult;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnResult = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // With a prepared service the text comes from its now-playing text, skipped when
                // empty or no_track, plus the item URI for remote items.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem shareItem = this.audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += shareItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the local playlist's current item is described
                    // instead when an index is set.
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // Empty text falls back to the app name so the share intent never carries an empty
                // message.
                if (shareText.length() == 0)
                    shareText = this.getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // The list position is saved before expanding, so the redraw after PLAYLIST_EXPANDED
            // can scroll back to it.
            case R.id.refresh:
                saveListState();
                this.expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179849");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            // These cases set the mode but return false, so the item is also passed on to the
            // superclass.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnResult = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnResult = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is not handled here and goes to the
                // superclass.
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    returnResult = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    returnResult = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    returnResult = false;
                break;
            // This entry only shows a fixed message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                returnResult = false;
                break;
        }
        // Handled items return true without consulting the superclass; anything else gets the
        // superclass's answer.
        return returnResult || super.onOptionsItemSelected(item);
    }

    /**
     * Back from the write-settings screen: with the permission now granted and a request pending,
     * continue to the storage step; without it, drop the request.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (this.pendingSoundType != Audio179849.NO_SOUND_TYPE
                        && this.pendingTrackIndex != Audio179849.NO_TRACK_INDEX) {
                    requestStoragePermission(this.pendingSoundType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingSoundType = Audio179849.NO_SOUND_TYPE;
                this.pendingTrackIndex = Audio179849.NO_TRACK_INDEX;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * requestCode is the sound type used in requestStoragePermission. A grant sets the sound for
     * the stored track, while a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_ITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_ITEM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ITEM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes handed to the superclass.
        this.pendingSoundType = NO_SOUND_TYPE;
        this.pendingTrackIndex = NO_TRACK_INDEX;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Audio179849_activity_title);

        // The stub is replaced by the music_controls layout; an inflate that yields null hides it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id from music_controls instead of giving it the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton;
        ImageButton nextButton;
        ImageButton shuffleIcon;
        ImageButton repeatIcon;

        prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip remeasuring itself when the adapter's content changes.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was in flight or the dialog was
            // showing; either blocks reuse of a saved playlist below.
            restoringTrackInfo = this.pendingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again at once, before the service reports anything.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        this.pendingScrollRefresh = false;
        // When the manager is idle: an expandable playlist is loaded through the manager with
        // results arriving in the receiver, while any other playlist is built right here.
        if (!Audio179849_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179849_track_types, R.array.Audio179849_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is being restored
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo
                        ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist needs no service: it is built synchronously from the
                // files, titles, descriptions and types arrays with the stored modes and shown
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179849/playlist_555919_531164_179849";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio179849_track_files,
                        R.array.Audio179849_track_titles, R.array.Audio179849_track_descriptions, R.array.Audio179849_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshTrackList();
            }
        }
        else {
            // The manager is already loading or expanding, so no new request is sent; its result
            // arrives through the receiver registered in onStart. Without saved state the flags
            // are recomputed from the resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179849_track_types, R.array.Audio179849_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the spinner, deferred until the menu exists if needed.
            if (Audio179849_PlaylistManager.isExpanding(this))
                this.showRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display once per creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before each
     * showing, which is where content is filled and fetches start. removeDialog discards the
     * instance so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog always dismisses it; when a fetch is running, the
                // task is also cancelled, the item forgotten and the dialog removed so it is
                // rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio179849.this.trackInfoTask != null) {
                            Audio179849.this.trackInfoTask.cancel(true);
                            Audio179849.this.trackInfoTask = null;
                            Audio179849.this.pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, the flag
                            // onSaveInstanceState records and onPrepareDialog requires before
                            // filling the view.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio179849.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio179849.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of artist, album, year, the trackInfoShoutcast text and the description shows its
        // heading, divider and text only when non-empty; all three are hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle == null
                            || this.trackInfoTitle.length() <= 0) {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView
                        .findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView
                        .findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView
                        .findViewById(R.id.year_text);
                if (this.trackInfoYear != null
                        && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            Audio179849.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // This is where the fetch begins: live streams use MetadataFetchTask unless their URI
            // last gave bad info, assets are read by AssetInfoTask from an asset file descriptor,
            // and other items by StreamInfoTask. Each listener ends in showTrackInfo.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // A live stream whose URI is known bad skips the fetch and shows the item's own
                // fields with the empty metadata.
                if (trackItem.type.isLiveStream()) {
                    if (this.isNewTrackInfo(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackMetadata metadata) {
                                    Audio179849.this.showTrackInfo(trackItem, metadata);
                                }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        this.showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata metadata) {
                            Audio179849.this.showTrackInfo(trackItem, metadata);
                        }
                    };
                    // The task is stored in trackInfoTask so the progress dialog's cancel listener
                    // and onDestroy can cancel it.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set;
                            // e.g. folder a and URI b.mp3 open a/b.mp3.
                            String path = trackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // openFd throws IOException, for example when the asset is missing or
                            // stored compressed; the pending state is cleared and a toast replaces
                            // the progress dialog.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String filename = trackItem.uri;
                                        Toast.makeText(Audio179849.this,
                                                "Unable to retrieve the information for the embedded file" +
                                                        (filename != null ? "'" + filename + "'." : "."),
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Analytics.logEvent("Audio", "Show Track Info", "Error (IOException)");
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset, non-live items are read over the network from their URI.
                        StreamInfoTask networkInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = networkInfoTask;
                        networkInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // With no pending item nothing can be fetched, so the progress dialog is removed
                // with a toast.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio179849.this,
                                    "Unable to retrieve information.", Toast.LENGTH_LONG).show();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * A running track info fetch is cancelled and its item forgotten; audioService is cleared and
     * the blink timer stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the app bar with its icon when showShareAction is set,
        // otherwise removed.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here; a refresh started before the menu existed
        // (refreshSpinning) gets its spinner now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
                this.showRefreshSpinner();
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL maps to shuffle_mode_off and any other shuffle mode to
                // shuffle_mode_on; the entries are checked each time the menu opens.
                int checkedId = (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = subMenu.findItem(checkedId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                // Any repeat mode outside the three known ones checks the off entry.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                MenuItem submenuItem = subMenu.findItem(checkedId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the local playlist to the service before starting, so the service
                // plays this screen's tracks.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent intent = new Intent(
                                this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());

                        // Start with the playlist's current track, or track 0 without a playlist
                        int trackIndex = 0;
                        // The playlist's current index is sent as TRACK_INDEX, or 0 without a
                        // playlist.
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        Analytics.logEvent("Audio", "Play", "Audio179849");
                    }
                    break;
                // Pause and stop are sent whenever a service exists, whichever playlist it is
                // playing.
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent intent = new Intent(
                                this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service only while it plays this playlist;
                    // otherwise only the local current index moves and the list is redrawn,
                    // without starting playback.
                    boolean canSkip = this.isServicePlayingPlaylist();
                    if (canSkip) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                                this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    canSkip = this.isServicePlayingPlaylist();
                    if (canSkip) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null,
                                this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The shuffle icon toggles between SEQUENTIAL and SHUFFLE; any mode other than
                // SEQUENTIAL counts as on.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    // The repeat icon cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                    // a toast naming each new mode.
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    // Update the seek bar, times and buttons from the service state.
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it stays
            // disabled and nothing else changes here.
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // Maximum, position, both times and the progress loop are set only once the
                // service is prepared; before that the bar sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed from the service only when the cached view was
                    // dropped, as playTrack and onStop do.
                    if (this.trackTitleView == null)
                        this.setTrackTitle(this.audioService.getNowPlayingText());

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    // Starts the once-a-second loop; progressUpdater keeps reposting itself while
                    // playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this playlist, but the time
                // label follows the thumb either way; programmatic updates arrive with fromUser
                // false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio179849.this.audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio179849.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or Pause is chosen from the service's state after the bar is set up.
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when both exist and the service's playlist isSameAs this screen's, whether or not
     * anything is playing; most UI updates, skips and the broadcast receiver depend on it.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist());
    }

    // Brings the cache state of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground walks every track of audio.playlist, stops early when cancelled, and
         * returns whether any cache entry was changed; onPostExecute redraws the list on true.
         */
        Audio179849 audio;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (audio.playlist != null && audio.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // Items are compared with the service's current item only when the service
                    // plays this playlist; otherwise with AudioItem.empty().
                    final boolean playingUs = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    final AudioItem currentAudio = playingUs ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackIndex = 0;
                    final int trackCount = audio.playlist.size();
                    changed = false;
                    // The cancel check runs before each track, so cancel(true) from onStop ends
                    // the pass between tracks.
                    while (trackIndex < trackCount && !this.isCancelled()) {
                        final AudioItem audioItem = audio.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean sameUri = audioItem.matches(currentAudio);
                            if (audio.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean hasLocalCopy = false;
                                    // A saved entry is marked unsaved when its file no longer
                                    // exists, and also for any saved entry while caching is
                                    // disabled, since hasLocalCopy needs cachingEnabled.
                                    if (cachingEnabled && audio.audioCacheService != null
                                            && uri != null && uri.length() > 0
                                            && (new File(audio.audioCacheService.getPath(uri))).exists()) {
                                        hasLocalCopy = true;
                                    }
                                    if (!hasLocalCopy) {
                                        // The cached file is gone
                                        audio.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are downloaded when auto-download is on, skipping
                                // live streams and non-downloadable items; an entry marked PLAYING
                                // or STREAMING that is not the current track of this playlist
                                // becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audio.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                 && (!playingUs || !sameUri)) {
                                    // No longer the track being played
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track, mirror the player state.
                            if (playingUs && sameUri) {
                                // A playing item becomes STREAMING or PLAYING depending on
                                // isStreaming, a paused one PAUSED; each write sets changed even
                                // if the state was already that value, so the list redraws.
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++trackIndex;
                    }
                }
                else {
                    // Without a service only the saved-file check runs.
                    int trackIndex = 0;
                    final int trackCount = audio.playlist.size();
                    changed = false;
                    while (trackIndex < trackCount && !this.isCancelled()) {
                        final AudioItem audioItem = audio.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (audio.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean hasLocalCopy = false;
                                    if (cachingEnabled && audio.audioCacheService != null
                                            && uri != null && uri.length() > 0
                                            && (new File(audio.audioCacheService.getPath(uri))).exists()) {
                                        hasLocalCopy = true;
                                    }
                                    if (!hasLocalCopy) {
                                        audio.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        ++trackIndex;
                    }
                }
            }
            else {
                changed = false;
            }
            // The Boolean result is handed to onPostExecute; false also when there is no playlist
            // or cache service.
            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() { }
        /**
         * Runs on the UI thread after the background pass and redraws the list only if something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled()) {
                if (changed) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Show the playlist in the list and restore the saved scroll position.
    private void refreshTrackList() {
        // The adapter is created on first use with the activity as context, context menu listener
        // and click listener; later calls swap the playlist into the same adapter.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(Audio179849.this, Audio179849.this, Audio179849.this,
                                this.playlist, R.layout.audio_list_row_audio179849));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Scrolls to listIndex from the activity's own preferences, as written by
            // saveListState, defaulting to row 0.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start from the top plays track 0 only when the service is stopped, or
            // paused on another playlist, so playback already running is not interrupted; the flag
            // is cleared either way.
            if (this.pendingScrollRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist
                        .isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.pendingScrollRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, with OFF's name as
     * the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the preferences file that setPlaylistMode writes, with SEQUENTIAL's
     * name as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * statusText keeps the title even without a view; the receiver compares it with no_track and
     * onSaveInstanceState stores it.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Shared by the progress loop, the state receiver and the seek bar listener; the view is
     * cached on first use.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    // Save the list position and the player state.
    private void saveListState() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playlist's player state and current index are saved alongside the list
                    // position when a playlist exists.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Ask the playlist manager to expand the playlist from the resources.
    private void expandPlaylist() {
        // Asks the manager to build the playlist from resources. The outcome is PLAYLIST_EXPANDED
        // or ERROR, and the spinner shows until one of them arrives.
        Intent intent = new Intent(
                "com.mivorio.dev531164.app555919.Audio179849.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio179849_PlaylistManager.class);
        // A playlist built from an expander with path, modes and activity name goes into the
        // manager's static holder, as savePlaylist does.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179849/playlist_555919_531164_179849";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio179849_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only the resource ids of the four track arrays travel in the intent; the manager reads
        // the arrays itself.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179849_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179849_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179849_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179849_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179849_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager save the expanded playlist, which is why the
        // EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shown after the request is sent; hideRefreshSpinner runs on PLAYLIST_EXPANDED,
        // ERROR_EXPANDING or onStop.
        this.showRefreshSpinner();
    }

    @Override protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            // The banner is refreshed on each restart of a screen with an expandable playlist.
            AdManager.refresh();
            // The manager's last status decides: EXPANDED triggers a new expansion and SAVED
            // reloads the saved playlist up to a day old; any other status does nothing.
            PlaylistStatus expanderStatus = Audio179849_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expanderStatus == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to one day old
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Final step of setting a sound: needs mounted external storage, a playlist and a valid index.
     * Live streams, and ringtones on devices without telephony, are refused with a toast;
     * otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Any storage state other than MEDIA_MOUNTED, including read-only, shows the
        // no-external-storage message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                // The index is not guaranteed to be valid
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // The message names the sound type through getSoundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the playlist folder as well, since asset item URIs are
                        // relative to it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String tabName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                tabName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                tabName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                tabName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return tabName;
    }

    // Writing system settings needs a permission only on API level 23 and later.
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API level 23; below that the result stays true, so
        // the settings step is never taken there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A null TelephonyManager counts as phone hardware; PHONE_TYPE_NONE marks a device without a
     * phone radio.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager
                = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio179849");
        }
    }

    /**
     * With the menu item present, its action view becomes an indeterminate progress layout;
     * otherwise refreshSpinning remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Restores the normal refresh action view and clears any deferred request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        this.refreshSpinning = false;
    }

    /**
     * Listener that shows track info for its item, and on error codes -3 or -1 stores the error
     * message in lastBadTrackInfoHtml, which isNewTrackInfo then compares with item URIs.
     */
    static final class Audio179849$16 implements TrackInfoListener {
    	final Audio179849 activity;
    	final AudioItem item;

    	Audio179849$16(Audio179849 activity, AudioItem audioItem) {
    		super();
    		this.activity = activity;
    		this.item = audioItem;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata trackMetadata) {
    		activity.showTrackInfo(item, trackMetadata);
    	}

    	/**
    	 * Error codes other than -3 and -1 leave the stored value unchanged.
    	 */
    	public final void onTrackError(String errorMessage, int errorNum) {
    		switch (errorNum) {
    		case -3:
    		case -1:
    			activity.lastBadTrackInfoHtml = errorMessage;
    			break;
    		default:
    			break;
    		}
    	}
    }

    /**
     * Listener that fills the dialog from tag metadata: it removes the progress dialog itself and
     * calls showDialog directly, without posting to the handler.
     */
    static final class Audio179849$17 implements TrackInfoListener {
    	final Audio179849 activity;
    	final AudioItem item;

    	Audio179849$17(Audio179849 activity, AudioItem audioItem) {
    		super();
    		this.activity = activity;
    		this.item = audioItem;
    	}

    	@Override
    	public final void onTrackInfo(TrackMetadata metadata) {
    		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		activity.trackInfoTitle = this.item.title;
    		// Artist, album and year come from the metadata, or are empty when it is null; the
    		// trackInfoShoutcast section is always cleared.
    		if (metadata != null) {
    			activity.trackInfoArtist = metadata.artist;
    			activity.trackInfoAlbum = metadata.album;
    			activity.trackInfoYear = metadata.year;
    		} else {
    			activity.trackInfoArtist = "";
    			activity.trackInfoAlbum = "";
    			activity.trackInfoYear = "";
    		}
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = this.item.description;
    		activity.showingTrackInfo = true;
    		activity.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logEvent("Audio", "Show Track Info",
    				"MediaMetadata");
    	}
    }

    /**
     * Runnable that shows the info dialog with only the item's title and description, clearing
     * every other field.
     */
    static final class Audio179849$18 implements Runnable {
    	final Audio179849 activity;
    	final AudioItem item;

    	Audio179849$18(Audio179849 activity, AudioItem audioItem) {
    		super();
    		this.activity = activity;
    		this.item = audioItem;
    	}

    	@Override
    	public final void run() {
    		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		activity.trackInfoTitle = this.item.title;
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = this.item.description;
    		activity.showingTrackInfo = true;
    		activity.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logEvent("Audio", "Show Track Info",
    				"Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Runnable that only removes the progress dialog and reports the failure with a toast.
     */
    static final class Audio179849$19 implements Runnable {
    	final Audio179849 activity;

    	Audio179849$19(Audio179849 activity) {
    		super();
    		this.activity = activity;
    	}

    	@Override
    	public final void run() {
    		this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		// The toast replaces the track info dialog after dialog 3 is closed.
    		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    				.show();
    	}
    }
}
