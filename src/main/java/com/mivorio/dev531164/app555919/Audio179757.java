/*
 * Drives an audio playlist screen. It builds or loads a playlist, lists it, and sends play, pause,
 * stop, seek, next and previous requests to a bound AudioService, showing the service's state in a
 * seek bar, time labels and play/pause buttons. Audio179757_PlaylistManager loads, expands and
 * saves expandable playlists; its results come back as broadcasts to PlaylistManagerReceiver, with
 * the playlist passed through the manager's static current-playlist field. Playback changes arrive
 * as AudioServiceReceiver broadcasts and through a once-a-second position poll. Shuffle and repeat
 * choices persist in shared preferences and go to both the activity's and the service's playlist.
 * onStart binds and registers receivers; onStop undoes both.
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

/**
 * Acts as its own button click listener and as the playlist adapter's item-click and context-menu
 * listener. The adapter created in refreshPlaylistView is given this activity for both roles, so
 * taps and long-press menus on rows come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio179757 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugEnabled = true;

    /**
     * Passed to AdsConfig.getAppName when share text has nothing better to show and falls back to
     * naming the app.
     */
    int appNameId = -1;
    /**
     * Holds the last background colour other than -1 given to applyThemeColors; that value is
     * painted on the music_controls layout.
     */
    private int backgroundColor;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the connection is still
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null first, because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * pendingSoundType and pendingTrackIndex carry one ringtone request, a PERM_REQUEST_* code and
     * a playlist index, across the permission prompt or the system write-settings screen. A value
     * of -1 in either field means no request is waiting, and each completion or cancellation path
     * resets both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it; onPrepareDialog fills it;
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * The track info fields are written just before the dialog is shown, saved in
     * onSaveInstanceState and read back in onCreate, so the same text can be rebuilt after a
     * configuration change. In onPrepareDialog, a null or empty value hides that field's heading,
     * separator line and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set while the progress dialog is up and saved as a
     * parcelable, so a recreated activity shows the progress dialog again and restarts the fetch.
     * It is cleared when a result is shown, when the fetch is cancelled and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch behind the progress dialog. Cancelling the dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once a result arrives.
     */
    Cancellable trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. isNewBadTrackHtml compares
     * against it so that stream is not fetched again. The field is volatile, so writes made on any
     * thread are visible to the others.
     */
    volatile String lastBadTrackHtml;
    /**
     * One Toast is reused for mode messages, so quick repeated taps replace the text instead of
     * queueing toasts.
     */
    private Toast toast = null;
    /**
     * True when the track arrays need expanding through the playlist manager. It chooses between
     * loading and building in onCreate, and it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are available;
     * refreshPlaylistView and onServiceConnected consume it and reset it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the menu exists or when the refresh action was
     * removed, and showRefreshProgress then only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshProgressPending records a spinner request made before the item existed. Both survive
     * recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean refreshProgressPending;
    /**
     * Defaults used until applyThemeColor derives the real colours from the toolbar theme or from
     * a colour it is given.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private PlaylistLoader playlistLoader;
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so no cache pass keeps running while the activity is
     * stopped.
     */
    private RefreshCacheTask cacheRefreshTask;
    /**
     * Lazily looked-up title view. Setting it to null forces a fresh lookup, and
     * updateSeekBarState also treats null as a sign that the title text must be refreshed from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu; the ringtone entry also needs hasTelephony. onContextItemSelected checks the same flag
     * again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    /**
     * Last text put in the title view. It is saved in onSaveInstanceState and re-applied in
     * onCreate, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Visibility the blink timer applies on its next tick. Each tick toggles it, so the
     * current-time label alternates between shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Runs on each blink tick. The Paused state starts the timer. Preparing, Stopped and Playing
     * stop it and force the label visible again, so the label is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * The schedule handler.
     */
    private final Handler handler = new Handler();

    /**
     * Dialog IDs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown as an indeterminate progress dialog while a track's metadata is fetched; the track
     * info dialog then replaces it with the result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes for checking permissions and settings activity results.
     */
    private static final int PERM_REQUEST_SET_RINGTONE = 1;
    /**
     * Each ringtone request code is stored in pendingSoundType and is also the permission request
     * code, so onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private static final int PERM_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERM_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. When the screen returns with this code,
     * onActivityResult resumes the pending ringtone request.
     */
    private static final int SETTINGS_SERVICE_REQUEST = 50;

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * Static, so all instances of this activity share one ad helper.
     */
    private static MivorioActivity.AdHelper sAdHelper = new MivorioActivity.AdHelper();

    /**
     * Asks the shared ad helper with the fixed key "none" whether this screen shows ads.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sAdHelper.isEnabled(this, "none");
    }

    /**
     * A backgroundColor of -1 leaves the stored background untouched. The text colour always goes
     * to applyThemeColor, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Activity class names come from a string-array resource, not from code.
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
     * Called when the item at the given position is clicked in the list adapter.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so a click on a
        // row that is no longer bound starts nothing.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179757");
        }
    }

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE in the same named preferences file that
     * setShuffleMode writes, defaulting to SEQUENTIAL when the key is absent. Enum valueOf never
     * returns null, so the playlist, service and SEQUENTIAL fallbacks run only when no preferences
     * object is returned. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Mirrors getShuffleMode for the REPEAT_MODE key: OFF when the key is absent, and the
     * playlist, service or OFF fallbacks only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Syncs the seek bar with the service. The bar is enabled only when the service holds this
     * activity's playlist; otherwise it is disabled and nothing else changes. The view is looked
     * up again on every call because onStop sets the field to null.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    final int duration = audioService.getDuration();
                    // The bar's range is the track length reported by the service, so progress
                    // values are positions in the same unit that seekTo takes.
                    seekBar.setMax(duration);

                    // A null title view means the title has not been set since onStart or
                    // playTrack, so the service's now-playing text is pulled in now.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int current = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as 0:00 with the bar
                    // at 0, instead of being formatted.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setTimeCurrentText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    final int milliSecs = audioService.getDuration();
                    if (milliSecs != -1) {
                        setTimeTotalText(TimeFormatter.format(milliSecs));
                    } else {
                        setTimeTotalText("0:00");
                    }
                    // The poll is scheduled only while playing. positionUpdater reschedules itself
                    // each second and stops once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. Only user drags act, so the
                // progress updates made by this class do not loop back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The seek is sent only while the service still plays this playlist;
                            // the time label follows the drag even when no seek is sent.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons are synced here too, because this method runs after binding, after
                // playTrack and on the Playing broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint. SHUFFLE
     * keeps whatever drawable is present and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, to the service's playlist, to the
     * indicator and to preferences, in that order. A null or empty message gives no toast, which
     * is how the options menu changes modes silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when its order differs from the activity
            // playlist's. When both are the same object, or already share the freshly shuffled
            // order, it is not shuffled a second time. With no activity playlist it is always
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after this sees
                // the new value.
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets its own repeat-one drawable with the active tint, ALL_TRACKS the plain repeat
     * drawable with the active tint, and OFF or unknown modes the plain drawable with the inactive
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, updates the indicator,
     * then persists the mode under REPEAT_MODE with a synchronous commit so getRepeatMode reflects
     * it at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are dropped. Otherwise the single shared Toast is created on first
     * use with empty text and then reused by setting its text.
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
     * Determines whether the audio service is playing this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists, a playlist is loaded, and the playlist reports itself
        // the same as the service's. Most UI updates use this test to ignore playback of some
        // other playlist.
        boolean playingThisPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return playingThisPlaylist;
    }

    /**
     * Exactly one of play and pause is made visible. Pause appears only when playing is true and
     * the service holds this playlist, so playback of another playlist still shows the play button
     * here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
     * With -1, the active colour comes from the text colour of the themed context built from the
     * toolbar_theme attribute; if that attribute resolves to 0, the previous active colour stays.
     * The inactive colour starts equal to the active one and, when a toolbar theme exists, is
     * derived from it. Transport icons and time labels get the active colour, and the shuffle and
     * repeat indicators the inactive one.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * Builds the screen. It inflates the music controls, wires the buttons and list, restores
     * saved dialog and status state, and then either starts a playlist load, builds the playlist
     * directly, or waits for a load already running in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio179757_activity_title);

        // The controls layout is swapped into the stub at run time, so every lookup of play,
        // pause, prev, next and the indicators must happen after inflate.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so the controls can still be found as
            // music_controls.
            musicControlStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlStub.inflate();
            if (inflatedControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Each transport and mode button routes to onClick; a button missing from the inflated
        // layout is simply not wired.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler. setHasFixedSize lets content changes skip a full relayout of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // If the Activity is restarting, update UI using saved state
        if (savedInstanceState != null) {
            // The track info dialog and any pending metadata fetch are restored from the saved
            // state. Either one lets the playlist load below accept a saved copy of any age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when either the info dialog was showing or a
            // fetch was still pending when the state was saved.
            restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put straight back in the title view, before the service
            // reconnects and sends newer text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, a new request is not started. The
        // activity waits for the manager's broadcast and only recomputes the refresh flags on a
        // fresh start.
        if (!Audio179757_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179757_track_types, R.array.Audio179757_track_files);
            if (playlistExpandable) {
                // Load cached playlist information as a starting point
                needRefreshAction = true;
                // Without track info on screen and no pending fetch, a cached playlist up to one
                // day old (60*24*60*1000 ms = 86,400,000 ms) is accepted; otherwise a max age of 0
                // is passed, which turns the manager's age check off.
                final long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 60*24*60*1000L : 0;
                startPlaylistLoad(maxAge);
            } else {
                // For a playlist that needs no expansion, the playlist is built synchronously from
                // the four resource arrays with the stored shuffle and repeat modes, and the list
                // is filled at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio179757/playlist_555919_531164_179757";
                final Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio179757_track_files, R.array.Audio179757_track_titles, R.array.Audio179757_track_descriptions, R.array.Audio179757_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state, the restored flags are kept; without it they are computed from the
            // track arrays so the refresh action matches the playlist kind.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179757_track_types, R.array.Audio179757_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio179757_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress shows the spinner, or defers it through
                // refreshProgressPending until the menu exists.
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Deal with ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The display rotation at creation is recorded in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Determine the theme colours
        applyThemeColor(-1);
    }

    /**
     * Polls the service position once a second. It reschedules itself through the seek bar only
     * while the service reports playing, so the chain ends when playback stops, the service
     * reference is cleared, or onStop clears the seek bar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setTimeCurrentText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the AudioService through the binder's serviceRef. It syncs the UI, starts blinking
     * if the service is paused, and then settles which playlist instance both sides use.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarState();
            // A service that was already paused when the activity binds starts the blinking time
            // label at once, because no Paused broadcast will arrive for it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Inherit state from the service that was previously running
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equal playlist, its instance is adopted,
                    // replacing the one built here, so that index and state changes made by the
                    // service show in the list without copying.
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
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist, with retries reset and auto-play off. A service holding a
                    // different non-empty playlist is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are refreshed here because the playlist or service fallbacks in the
            // mode getters may only now be available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it records the service and calls requestPlay
     * with the cache data file name; on disconnect it clears the bound flag and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay("Audio179757_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Builds the share or now-playing text for one item. For example, title "Song", artist "A", no
     * album and year "1999" gives "Song (A, 1999)". A remote item also appends its uri after a
     * space, and an item with no title uses its uri alone. The result is then formatted into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackTitle = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parenthesised part lists only the pieces present, in the order artist,
                // album, year, joined by ", ". With only an album and a year it gives "(Album,
                // 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        // Even a null item or one with no title and no uri goes through listening_to with an empty
        // track title, so the returned string is never empty when that resource has text.
        String nowPlaying = getString(R.string.listening_to, trackTitle);
        return nowPlaying;
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is hidden.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            // Keeping the item reference lets showRefreshProgress and hideRefreshProgress swap its
            // action view later. Removing the item nulls the reference so those calls only track
            // the pending flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes before the menu opens. The modes are
     * read fresh each time, so changes made through the on-screen indicators are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // An unknown repeat mode leaves repeat_mode_off checked.
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called on the option menu being selected.
     *
     * @param item the item selected
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // matched stays true for items handled fully here. Clearing it also hands the item to the
        // superclass, which the shuffle items always do.
        boolean matched = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share the current playing track
                String nowPlaying = "";
                // While the service has a prepared track, the share text uses its now-playing
                // text, unless that equals the no_track string, plus the uri of a remote item.
                // Otherwise it falls back to the playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selected = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(selected);
                }
                // If nothing else is known, the share text names the app.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            // This item only shows the no_current_track message and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(Audio179757.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position and playback state are saved before expanding again, so
            // refreshPlaylistView can scroll back to the same row after the new playlist arrives.
            case R.id.refresh:
                // Expand the playlist again
                savePlaybackPosition();
                startPlaylistExpand();
                Analytics.logEvent("Audio", "Refresh", "Audio179757");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.shuffle_mode_off:
                // Set shuffle mode off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                matched = false;
                break;
            case R.id.shuffle_mode_on:
                // Set shuffle mode on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                matched = false;
                break;
            // The repeat items change the mode only when a playlist exists; without one, the item
            // is passed on to the superclass.
            case R.id.repeat_mode_off:
                // Set repeat mode off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Set repeat mode single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.repeat_mode_all:
                // Set repeat mode whole playlist
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    matched = false;
                }
                break;
            // Stopping goes through a service start with the service's own stop action, not a
            // direct method call.
            case R.id.stop:
                // Stop any playing track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                matched = false;
                break;
        }
        return matched || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index. getPreferences uses a file private to this
     * activity, separate from the named file that holds the shuffle and repeat modes. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackPosition() {
        // Save list view first visible position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save playback status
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
     * Saves everything onCreate reads back. That covers the item whose info is being fetched, the
     * last failed stream, whether the info dialog is open, its fields and scroll offset, the
     * refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save audio item whose info is being fetched in case of configuration change
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadTrackHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position in case of configuration change
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // What to display
        state.putString("StatusText", statusText);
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
     * Each pause stores the list position and playback state, so returning to the screen or a
     * later refresh can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * On coming back to an expandable playlist, the ad banner is refreshed and the manager's
     * status decides the next step: EXPANDED triggers a new expansion, and SAVED triggers a load
     * accepting a copy up to one day old (86,400,000 ms). Any other status leaves the playlist as
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179757_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Called by the framework only when the activity is being recreated for a configuration
     * change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata fetch and stops the blink timer so neither calls back into a destroyed
     * activity, then drops the service reference that the other methods null-check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down in a fixed order: save the playlist, cancel the cache pass, unbind, unregister
     * the three receivers, drop cached views and hide the spinner. onStart redoes the binding and
     * registration, so the two must stay paired.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio179757_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache refresh
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind from the audio service and unregister receivers
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear any state
        trackTitleView = null;
        // Cached views are dropped so the next onStart looks them up again; a null seek bar also
        // stops positionUpdater from rescheduling itself.
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Binds to the audio service, registers the receivers for service state, ringtone results and
     * playlist manager results, and syncs the seek bar. Each registration is guarded by a null
     * check, so repeated starts without a stop do not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService to carry on playing audio
        if (!serviceBound && !bindRequested) {
            // The flag is raised before bindService so a second onStart before onServiceConnected
            // does not issue another bind. BIND_AUTO_CREATE starts the service if it is not
            // running.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            // Covers state, now-playing text, position, track change and error broadcasts.
            // AudioServiceReceiver ignores all of them unless the service is playing this
            // playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerAppReceiver(audioStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is the largest age in
     * milliseconds a saved copy may have; the manager replies with a LOADED or NOT_LOADED
     * broadcast, and NOT_LOADED leads to an expansion.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent loadIntent = new Intent("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.action.LOAD", null, this, Audio179757_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179757_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds an empty playlist with the current modes, hands it to the manager, and starts an
     * expansion that fills it from the four resource arrays and saves it to the playlist file. The
     * spinner stays until an EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void startPlaylistExpand() {
        final Intent expandIntent = new Intent("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio179757_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179757/playlist_555919_531164_179757";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();

        // Hand the playlist to be expanded to the manager through a static field
        Playlist destPlaylist = expander.build();
        // The playlist must be placed in the static field before startService, so the manager
        // finds it when it handles the intent.
        Audio179757_PlaylistManager.setCurrentPlaylist(destPlaylist);

        expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179757_track_files);
        expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179757_track_titles);
        expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179757_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179757_track_types);
        expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179757_playlist.json");

        // Save the playlist to its file once expanded
        expandIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Saves the activity's playlist through the manager. The static field is set before the
     * service is started so the manager saves this instance.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.action.SAVE", null, this, Audio179757_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179757_playlist.json");
        Audio179757_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row stored by savePlaybackPosition, defaulting to
     * row 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179757));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll back to the saved list position
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // Auto-play now that the data has arrived.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                // Auto-play starts track 0 only when the service is stopped, or paused on a
                // different playlist. A paused session on this playlist is left alone, and the
                // flag is cleared either way.
                boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. When
     * the service's playlist differs from the new one, the service keeps its own playlist.
     * Otherwise the new playlist's current index is set to the service's current item, found by
     * item first and then by uri, and it takes over the service's player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist already matches the activity playlist, the index
                // search is skipped and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually on. Otherwise the item is searched for in the new
                    // playlist; an invalid result leaves the new playlist's index unchanged.
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist, the new playlist goes to the service directly, keeping its
            // own index and state.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Selects the track in the playlist, then starts it in the service. The service playlist is
     * replaced, retries reset and auto-play turned off before the play action with TRACK_INDEX is
     * sent. Nothing is sent when the adapter has no item at that index or the service is not bound
     * yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updateSeekBarState reload the now-playing
            // text for the new track.
            trackTitleView = null;
            // If the connection is not up, the same play intent is bound with BIND_AUTO_CREATE;
            // otherwise the seek bar is synced at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            // If the menu item exists the spinner is shown at once. Otherwise refreshProgressPending
            // records the request, and onCreateOptionsMenu shows the spinner when the item is
            // created.
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // The progress action view is removed only if the item exists; the pending flag is always
        // cleared, so a later onCreateOptionsMenu does not show a stale spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the service's path
     * for it exists as a file.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Builds the long-press menu for one row. The group id picks the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the playlist index, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Create a menu based on item selected
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // An index whose item is null still gets a menu under a generic title, but without
                // the track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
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

    /**
     * Treats the device as able to take calls unless the TelephonyManager reports PHONE_TYPE_NONE;
     * a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyActive = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyActive;
    }

    /**
     * Before Android 6.0 (API 23) apps need no special grant to write system settings, so this is
     * always true there; later versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Decodes a context-menu choice: the item id is the playlist index and the group id the
     * action. Id -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 differ only in the sound type. Without write-settings access, the user
            // is first sent to the system settings screen and the request resumes in
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(PERM_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(PERM_REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(PERM_REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_SET_ALARM, index);
                    }
                }
                break;
            // Shares the chosen row's now-playing text as plain text, or shows an error toast when
            // there is no playlist or no item at that index.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            // Unable to get audio item
                            Toast.makeText(Audio179757.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No playlist, so don't do anything
                        Toast.makeText(Audio179757.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Showing the progress dialog triggers onPrepareDialog, which starts the metadata
            // fetch for pendingTrackItem.
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-live item, with auto-play on for 11
            // and off for 12. The connected cache service is called directly; otherwise a DOWNLOAD
            // intent carries the uri and the auto-play flag.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Analytics.logEvent("Audio", "Play", "Audio179757");
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs a connected cache service; without one the choice does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play the selected track
                playTrack(index);
                Analytics.logEvent("Audio", "Play", "Audio179757");
                break;
            // Pausing and stopping act only when the service plays this playlist and the chosen
            // row is its current track; other rows are ignored.
            case 16:
                // Pause the track being played in the audio service
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop the track being played in the audio service
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets a track's stored progress to 0. The current track of a playing playlist is
            // also sought to 0, and other tracks need the cache service. The list redraws only
            // when something changed.
            case 18:
                // Reset the playback position of the given track
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean changed;
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached copy, directly through the cache service or through a
            // DELETE intent when it is not connected.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Initialize the dialogs when they are needed.
     *
     * @param id the id of the dialog
     * @return the dialog
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Creates the two dialogs by id. The info dialog's view is kept in trackInfoView so
        // onPrepareDialog can fill it each time it is shown. Closing it by OK or cancel clears
        // showingTrackInfo, so it is not restored after recreation.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // The progress dialog is cancellable. Cancelling it stops the running fetch and
                // removes the dialog, so the next request builds a fresh one; with no fetch
                // running, a cancel does nothing here.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Initialize the dialogs prior to showing them.
     *
     * @param id     the id of the dialog
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
        // matching fetch. The fetch starts here rather than where the dialog is requested, so a
        // progress dialog restored after recreation fetches again.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string; the title
                        // row is never hidden.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description share one pattern:
                    // heading, separator line and text are shown together when the value is
                    // non-empty and all hidden otherwise.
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // is laid out; scrolling before layout would clamp to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the saved scroll position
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
                break;

            case DIALOG_GET_TRACK_INFO:
                // Picks the fetch by item kind. Live streams use MetadataFetchTask, assets
                // AssetInfoTask on a file descriptor, and everything else StreamInfoTask. Each
                // result goes to showTrackInfo.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose last fetch returned null is not fetched again; it goes
                        // straight to showTrackInfo with empty metadata.
                        if (isNewBadTrackHtml(audioItem.uri)) {
                            final TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // Remember the stream whose status page was invalid so as not to fetch it again
                                    if (metadata == null) {
                                        lastBadTrackHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            pendingTrackItem = audioItem;
                            final MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // Bundled tracks are read from the app's assets
                        if (audioItem.isAsset()) {
                            // The task is stored before openFd so a cancel of the progress dialog
                            // can reach it; if opening fails, the reference is cleared again.
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String baseName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed: folder "music" and uri
                                // "a.mp3" give "music/a.mp3". A null or empty folder uses the uri
                                // alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + baseName : baseName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // Removal is posted rather than done at once because the dialog is
                                // still being prepared for display when this runs.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // on the next loop pass and the event is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    /**
     * True while the info dialog is meant to be on screen. It is saved and restored so a recreated
     * activity shows the dialog again, and it switches the playlist load in onCreate to a max age
     * of 0.
     */
    boolean showingTrackInfo;

    /**
     * Turns a fetch result into the info dialog. Task and pending item are cleared at once, so a
     * second cancel or save finds nothing. The dialog work is posted to the handler, so a result
     * delivered on another thread still touches views on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // Null metadata, or the shared empty instance, leaves the title unchanged and
                    // clears the stream status text.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title is appended after a blank line: title "Radio" and song
                            // "Tune" give "Radio", two line separators, then "Tune".
                            trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status is reported as online and zero as offline.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always cleared here, and the scroll offset is
                    // reset to the top for a new result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (isNewBadTrackHtml(audioItem.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns true when the url is non-null and differs from the last stream whose fetch failed.
     * For example, with lastBadTrackHtml "u1", "u2" gives true and "u1" gives false.
     */
    boolean isNewBadTrackHtml(String url) {
        // Test if fetching the data has previously failed for this url
        boolean result = (url != null && !url.equals(lastBadTrackHtml));
        return result;
    }

    /**
     * Looks the label up on first use and keeps it; onStop does not clear this field, unlike the
     * seek bar and title views.
     */
    void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    void setTimeTotalText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved in
     * instance state and compared by the Stopped handling.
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
     * Records the pending request and asks the user to confirm. OK opens the system write-settings
     * screen for this package, and onActivityResult picks up from there. Cancel, back or dismiss
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int selection) {
        pendingSoundType = requestCode;
        pendingTrackIndex = selection;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        startActivityForResult(intent, SETTINGS_SERVICE_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons, so the listener must switch on the button id it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called on a view item being clicked.
     *
     * @param view the item clicked
     */
    @Override
    public void onClick(final View view) {
        // Handles the transport and mode buttons. Play replaces the service playlist and starts
        // the playlist's current index. Prev and next go to the service only when it plays this
        // playlist; otherwise they just move the playlist's cursor and redraw the list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request asks for index 0.
                    int playPosition = 0;
                    if (playlist != null) {
                        playPosition = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playPosition);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179757");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move back in the playlist in preparation for playing
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move ahead in the playlist in preparation for playing
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather
                // than the icon, and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves repeat one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted before saving a track as a sound. If it is
     * missing, the pending request stays stored and onRequestPermissionsResult finishes it. If it
     * is already granted, the track is saved at once and the pending fields are reset.
     */
    private void saveRingtoneWithPermission(final int requestCode, final int selectedIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = selectedIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, a confirm dialog explains the need
            // first; only its OK button asks for the permission, using the stored sound type as
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio179757.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio179757.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code maps to a RingtoneManager type: ringtone, notification or alarm.
            // Any other code saves nothing but still clears the pending request.
            switch (requestCode) {
                case PERM_REQUEST_SET_RINGTONE:
                    saveAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQUEST_SET_NOTIFICATION:
                    saveAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQUEST_SET_ALARM:
                    saveAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Validates before handing off to SetRingtoneService: external storage mounted, a playlist, a
     * valid index, not a live stream, and telephony present for ringtones. Each failure shows a
     * toast naming the problem.
     */
    private void saveAudioAsSound(int selectedIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(selectedIndex)) ? playlist.getItem(selectedIndex) : null;
                if (audioItem != null) {
                    // Live streams have no fixed file to save, so they are refused with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio179757.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Report unable to set ringtone on a device without telephony
                            Toast.makeText(Audio179757.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service writes the file and sets the sound.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    // Unable to get audio item
                    Toast.makeText(Audio179757.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist, so don't do anything
                Toast.makeText(Audio179757.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Complain about no external storage for sound
            Toast.makeText(Audio179757.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Runs after the system write-settings screen. If access is now granted and a request is
     * pending, the request resumes through the storage permission check; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_SERVICE_REQUEST) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    saveRingtoneWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a storage permission request. Only a first result of PERMISSION_GRANTED saves the
     * pending track, and the pending fields are cleared afterwards for every request code, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    saveAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    saveAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    saveAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the playlist from the
     * manager's static field, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Auto-play is decided before the playlist is replaced. It stays true only when
                // the service exists and holds either no playlist or one equal to the old activity
                // playlist.
                boolean autoplay = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    autoplay = false;
                }
                // Make sure playlist shuffle and repeat modes are correct
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist takes the stored shuffle and repeat modes, not those saved
                // with it, so preference changes made while it was away take effect.
                Playlist loadedPlaylist = Audio179757_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the player with the playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The load result is written back through savePlaylist, so the file reflects
                    // the modes and index just applied.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBarState();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, for example one older than the requested max age,
                // so the playlist is expanded from resources instead.
                startPlaylistExpand();
            } else if ("com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, except no save is started here, because the
                // expansion was requested with SAVE_AFTER_EXPANDING. The refresh spinner is hidden
                // afterwards.
                boolean autoplay = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    autoplay = false;
                }
                // Make sure playlist shuffle and repeat modes are correct
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179757_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the player with the playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179757.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect: it hides the spinner. A missing
                // status is ignored, and a status name matching no constant makes valueOf throw.
                String statusCode = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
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
            if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so another playlist's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the new now-playing text and the pause button, stops
                        // blinking, and resets the bar and label to 0:00 before the real position
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            break;
                        // Stopped looks the seek bar up again if needed, resets the bar and label
                        // to 0:00, and shows the play button with a steady label.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The status text is only blanked out if it shows something other than "no track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing re-runs updateSeekBarState, which sets the new duration and
                        // restarts the once-a-second poll.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the current-time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every valid state change so rows can show which
                    // track is playing or paused.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the position indicator
                    if (seekBar != null) {
                        // A broadcast without the extra moves the bar and label to 0.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update the title text
                    String trackTitle = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string. While the service is
                    // stopped, new text is blanked unless the title already shows no_track, which
                    // keeps the title empty after a stop.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // Display the error
                    String errorText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    // Error text replaces the title only when the broadcast carries a message.
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /*
     * Asynchronous task to update the cache state of the tracks in the current playlist.
     */
    final class RefreshCacheTask extends AsyncTask {

        /**
         * Activity whose playlist, AudioService and AudioCacheService the task reads.
         * doInBackground dereferences it without a null check, so it must be set before execute.
         */
        Audio179757 activity;

        /**
         * Reconciles cache records with the playlist and the player. The result, named saved, is
         * true when any cache record was changed, and onPostExecute then redraws the list. Each
         * loop checks isCancelled so onStop's cancel ends the pass early.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean saved;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playlistSelected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item.
                    final AudioItem currentItem = playlistSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    saved = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Drop the cached flag when the cached file is no longer usable
                                if (cacheItem.saved && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    // A record marked saved loses the flag when caching is off or
                                    // its file is gone; cachedFileExists needs the cache service
                                    // connected.
                                    activity.audioCacheService.setSaved(uri, false);
                                    saved = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live item
                                // starts downloading without auto-play. Otherwise, a record still
                                // marked PLAYING or STREAMING that is not the current track of the
                                // selected playlist is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Automatically start download of queued items
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistSelected || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    saved = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped player leaves it unchanged.
                            if (playlistSelected && isCurrent) {
                                // Update the status of the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        saved = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        saved = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    saved = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved-flag check runs, since no item can
                    // be current.
                    final int trackCount = activity.playlist.size();
                    saved = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).saved
                                    && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                saved = true;
                            }
                        }
                    }
                }
            } else {
                saved = false;
            }

            return new Boolean(saved);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the
         * recycler view still exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean saved = (Boolean) result;
            if (!isCancelled() && saved && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When run, removes the progress dialog and shows the unable_to_get_track_info message as a
     * long toast.
     */
    final class Audio179757$19 implements Runnable
    {
        final Audio179757 owner;

        Audio179757$19(final Audio179757 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Track info listener bound to one owner and one item; a result goes straight to the owner's
     * showTrackInfo for that item.
     */
    final class Audio179757$16 implements TrackInfoListener
    {
        final Audio179757 owner;
        final AudioItem item;

        Audio179757$16(final Audio179757 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackMetadata trackMetadata) {
            this.owner.showTrackInfo(item, trackMetadata);
        }

        /**
         * Codes -3 and -1 record the given html value as the owner's lastBadTrackHtml; any other
         * code leaves it unchanged.
         */
        public final void onError(final String html, final int code) {
            switch (code) {
                case -3:
                case -1: {
                    this.owner.lastBadTrackHtml = html;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Listener that fills the owner's info fields from file metadata. Artist, album and year come
     * from the metadata, or become empty when it is null. The stream status is cleared, the
     * description comes from the item, and the info dialog is then shown.
     */
    final class Audio179757$17 implements TrackInfoListener
    {
        final Audio179757 owner;
        final AudioItem item;

        Audio179757$17(final Audio179757 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackMetadata metadata) {
            // Dialog 3 is removed before the info fields are filled with this
            // track's data.
            this.owner.removeDialog(DIALOG_GET_TRACK_INFO);
            this.owner.trackInfoTitle = item.title;
            if (metadata != null) {
                this.owner.trackInfoArtist = metadata.artist;
                this.owner.trackInfoAlbum = metadata.album;
                this.owner.trackInfoYear = metadata.year;
            }
            else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = item.description;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * When run, removes the progress dialog and shows the info dialog with only the item's title
     * and description, clearing artist, album, year and stream status.
     */
    final class Audio179757$18 implements Runnable
    {
        final Audio179757 owner;
        final AudioItem item;

        Audio179757$18(final Audio179757 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_GET_TRACK_INFO);
            this.owner.trackInfoTitle = item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = item.description;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
}
