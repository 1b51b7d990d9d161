/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks, and the activity binds to
 * AudioService to play them, mirroring its broadcasts in the play and pause buttons, seek bar,
 * time labels and title line. Loading, expanding and saving the playlist go through
 * Audio179766_PlaylistManager as start intents, and the results come back as broadcasts that
 * PlaylistManagerReceiver applies to the shared playlist field. Shuffle and repeat choices are
 * kept in one SharedPreferences file and pushed to both the local and the service playlist.
 * Long-pressing a track opens a context menu with track info, sharing and ringtone setting; track
 * info is fetched by background tasks and shown in managed dialogs 2 and 3. Receivers and the
 * service binding are set up in onStart and released in onStop.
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

public class Audio179766 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of the activity; in this class it is read only by shouldShowAds.
     */
    private final static AdHelper adHelper = new AdHelper();
    /**
     * String id of the app name used as the fallback share title (see AdsConfig.getAppName). It
     * stays -1 in this class.
     */
    int appNameId = -1;
    /**
     * Holds the navigation color from the last applyThemeColors call whose navigation color was
     * not -1; it is the background of the music controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether the
     * title line should be cleared.
     */
    private String statusText;
    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy, so most callers
     * test it for null before sending intents to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. While cacheService is null, the download and cancel menu
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so that a pass over the cache does not outlive the visible
     * screen.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; it is saved in onSaveInstanceState and reapplied
     * through a posted scrollTo when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. A null or empty value hides the heading, divider and text of its
     * section; all of them are saved with the instance state so the dialog comes back after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as the
     * "GettingTrackInfo" parcelable, so onCreate can tell a fetch was running; onPrepareDialog(3)
     * reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. Cancelling the progress dialog or destroying the activity calls
     * cancel(true) on it and drops the reference.
     */
    Cancellable trackInfoTask;
    /**
     * Last uri reported as bad through an onError callback. Being volatile, a write made on
     * another thread is seen by the reads on the main thread.
     */
    volatile String lastBadTrackHtml;
    /**
     * True when the resource track types need expanding through the playlist manager; it gates the
     * load on restart, the save in onStop and is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set true when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists or when the refresh
     * item was removed, in which case progress requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * show the spinner once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true once the playlist is known to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 should be on screen; both ways of closing it clear the flag.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After the service connects it may be the very same object as the
     * service's playlist, so changes to one are seen by the other.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission or the write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick presses replace the message text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls, replaced by applyThemeColors during onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBindRequested stops
     * onStart from binding again while a bind is still pending. Both are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the ringtone, notification and alarm items in the context menu and the matching actions
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareAllowed gates the per-track share item; showShareAction decides whether the toolbar
     * share action is kept.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the current time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; the track info
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded during onCreate.
     */
    private int displayRotation = -1;

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // With blinkOn starting false, the first tick hides the label and each later tick
                // flips it, giving hidden, shown, hidden and so on.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Receives the SetRingtoneService result broadcasts while the activity is started; onStart
     * registers it and onStop unregisters it.
     */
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
     * Applies the playlist manager's broadcasts. Load and expand results replace the playlist with
     * the manager's current one, carrying the stored shuffle and repeat modes; an ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service is resynced
                // afterwards only if it has no playlist or is playing the old one, so it is never
                // switched away from some other playlist.
                boolean syncPlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap so the user's current choices
                // override whatever modes were stored with the loaded playlist.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Audio179766_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Apply the preferences to the loaded playlist
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list; the explicit setPlaylist below then repeats the push only for the
                    // syncPlayer case.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the playlist back through the manager so the file carries the modes
                    // just applied.
                    savePlaylist();
                    if (syncPlayer) {
                        // Sync the service with our modified playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // If the service is paused on this playlist, the time label starts blinking
                    // again, as it would after a service connection.
                    updateSeekBar();
                    if (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we have been called with no saved playlist, just expand the default one
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sync rule as for a loaded playlist. No save is requested here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean syncPlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                // Get the newly expanded playlist for the activity
                Playlist currentPlaylist = Audio179766_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Apply the preferences to the loaded playlist
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (syncPlayer) {
                        // Sync the service with our modified playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Clears the spinner that expandPlaylist showed.
                hideProgressIndicator();
            } else if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name that PlaylistStatus lacks.
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * A navigation color of -1 leaves the controls background unchanged; the selection color is
     * then passed to the one-argument overload to tint the icons and text.
     */
    @Override
    protected final void applyThemeColors(int navigationColor, int selectionColor) {
        if (navigationColor != -1) {
            controlsBackgroundColor = navigationColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(selectionColor);
    }

    @Override
    protected final String getActivityTitle() { return "Audio"; }

    @Override
    protected final boolean shouldShowAds() { return adHelper.isEnabled(this, "none"); }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Chooses the active tint (from the toolbar theme when iconColor is -1, otherwise iconColor
     * itself) and derives the inactive tint from it, then tints every control found in the layout.
     */
    private void applyThemeColors(int iconColor) {
        // -1 means the icon color is taken from the toolbar theme
        if (iconColor == -1) {
            // A resource id of 0 means the theme has no toolbar_theme attribute, in which case
            // activeColor keeps its previous value.
            final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            activeColor = iconColor;
        }
        // Without a toolbar theme the inactive tint stays equal to the active tint, so the shuffle
        // and repeat icons look the same on and off.
        inactiveColor = activeColor;
        final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            final Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }
        // Playback controls, title and times get the active tint; the shuffle and repeat
        // indicators start inactive and updateModeIndicators later tints whichever mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // Its result code is not used; permission is re-read with canWriteSettings, and if granted
        // the saved group and track are retried, otherwise they are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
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
     * Routes clicks from the music control buttons; each handler that needs the service returns
     * quietly while it is not bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The activity playlist is pushed into the service first, so the play intent
                // always plays this list; TRACK_INDEX is the current index, or 0 without a
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179766");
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
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn, with nothing
                // played.
                if (isPlayingOwnPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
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
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // is switched to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new
                // mode.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set a ringtone, notification or alarm sound. When the app may
                    // already write system settings it goes on to the storage permission;
                    // otherwise it first asks to open the settings screen and keeps the group and
                    // position pending.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the selected track as plain text through ACTION_SEND; an empty text
                    // is replaced by the listening_to string with the app name.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = "";
                                shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    String appName = AdsConfig.getAppName(this, appNameId);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio179766");
                    break;
                case 15:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio179766");
                    break;
                // Pause and stop act only when the service is playing this playlist with the
                // chosen position as its current track; auto play is switched off first.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Sets pendingTrackItem before showDialog(3), because onPrepareDialog(3) runs
                // inside showDialog and reads it to start the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 18:
                    // Resets the stored play progress of the track to 0, keyed by its uri. For the
                    // track the service is on, playback is also sought to 0; for any other track
                    // the reset needs a bound cache service.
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
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                refreshNeeded = true;
                            }
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads a non-live, downloadable track and plays it when done: directly when
                // the cache service is bound, otherwise by a DOWNLOAD intent whose AUTOPLAY extra
                // is true.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179766");
                        }
                    }
                    break;
                // Same download path as group 11 but with autoplay false, and no analytics event.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deleting a cached copy needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                    break;
                // Cancels a running download; without the bound service it sends a DELETE intent
                // to AudioCacheService for the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns straight away, so result is not set to true for groups this class
                    // does not handle.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            // Let someone else take a go
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio179766_activity_title);

        // The controls layout is inflated into the ViewStub; if inflation returns no view the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated view, so R.id.music_controls also finds
            // the controls layout in applyThemeColors.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to buttons that exist, so a layout without some control
        // still works.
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
        // Item changes do not resize the list, so RecyclerView can skip a relayout of itself on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore settings
        boolean restoringTrackInfo;
        // Restores dialog and menu state written by onSaveInstanceState; restoringTrackInfo is
        // true when a fetch was running or dialog 2 was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title line text so the bar is not blank until the service next
            // broadcasts.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Chooses the playlist source. When the manager is idle, an expandable playlist is loaded
        // through the manager and a plain one is built here from resources; when the manager is
        // busy, the activity waits for its broadcast.
        needsPlaylistRefresh = false;
        if (!Audio179766_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if we need to expand the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    // Use this array of track types, which describes how to expand each file
                    R.array.Audio179766_track_types,
                    // Use this array of track files
                    R.array.Audio179766_track_files);
            // For an expandable list the refresh action is offered and a saved copy is loaded. The
            // age limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, unless track info is
            // shown or being restored, when the limit is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        // Allow ourselves to re-expand if the saved playlist is over 1 day old
                        24 * 60 * 60 * 1000 :
                        // Just load whatever we have saved while track info is being shown
                        0);
            } else {
                // A non-expandable playlist is built on the spot from the four resource arrays
                // with the stored modes, so no manager broadcast is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Save the playlist under this path
                expander.path = "Audio179766/playlist_555919_531164_179766";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        // Use this array of track files
                        R.array.Audio179766_track_files,
                        // Use this array of name for each file
                        R.array.Audio179766_track_titles,
                        // Use this array of descriptions for each file
                        R.array.Audio179766_track_descriptions,
                        // Use this array of track types, which describes how to expand each file
                        R.array.Audio179766_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed; after
            // recreation they came from the bundle. The spinner is requested if an expand is
            // running, and is deferred until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        // Use this array of track types, which describes how to expand each file
                        R.array.Audio179766_track_types,
                        // Use this array of track files
                        R.array.Audio179766_track_files);
            }
            if (Audio179766_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Tell the music volume rocker to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner ad into the contentAdLayout container.
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the icon tint come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The shared preference file also written by setRepeatMode holds the mode as an enum name,
     * defaulting to OFF. The fallback to the playlist, then the service, then OFF applies only
     * when there is no preference object; valueOf throws on a stored name RepeatMode lacks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences mainPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (mainPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(mainPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences mainPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (mainPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(mainPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not show the box again.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and clears
                        // pendingTrackItem so the fetch is not restarted after recreation;
                        // removeDialog discards dialog 3 so the next showDialog builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progress;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Repeats the null test and the show-as-action call of the enclosing block before
                // setting the share icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Now that the refresh item exists, a progress request made earlier is shown on it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels the metadata task and stops the blink timer so neither calls back into a
        // destroyed activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent shareIntent;
        switch (item.getItemId()) {
            // Prefers the service's now playing text when it is prepared, skipping the no_track
            // placeholder, and appends the uri of a remote item. For example "Song" with a remote
            // uri gives the listening_to text for "Song", a space, then the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    // Without a prepared service, the playlist's current item is described,
                    // provided there is a current index (not -1).
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    String appName = AdsConfig.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so refreshPlaylistView can restore it once the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179766");
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items only act when a playlist exists; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Always shows no_current_track; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remembers the first fully visible row and the playlist's current track each time the
        // screen loses focus.
        saveListState();

        retainingInstance = false;
    }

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

                        // The restore is posted so scrollTo runs after the new text has been laid
                        // out, when the scroll range covers the full description.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
            // Copies the field to a final local so the callbacks keep the item after
            // pendingTrackItem is cleared.
            final AudioItem currentItem = pendingTrackItem;
            if (currentItem != null) {
                // Streams go through MetadataFetchTask. A uri that matches the last bad value is not
                // fetched and gets empty metadata.
                if (currentItem.type.isLiveStream()) {
                    // A stream whose uri equals lastBadTrackHtml is not fetched again and gets
                    // empty metadata straight away.
                    if (isUnseenBadHtml(currentItem.uri)) {
                        pendingTrackItem = currentItem;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(currentItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        // MetadataFetchTask receives the stream uri; its listener hands the result
                        // to showTrackInfo.
                        task.execute(new String[]{currentItem.uri});
                    } else {
                        // Do not retry loading an invalid URL
                        showTrackInfo(currentItem, TrackMetadata.empty());
                    }
                } else {
                    // Files and assets go through a listener that clears the task state and posts
                    // the dialog work to the handler, so it runs on the main thread whatever
                    // thread the task calls back on.
                    pendingTrackItem = currentItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata result) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // A null result still shows the dialog, with only the item
                                        // title and the unavailable message.
                                        if (result == null) {
                                            trackInfoTitle = currentItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = getString(R.string.audio_track_info_unavailable);
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            Analytics.logEvent("Audio", "Show Track Info", "No metadata (no result)");
                                        } else if (result != null) {
                                            TrackMetadata info = result;
                                            boolean gotMetadata = false;
                                            String newline = System.getProperty("line.separator");
                                            // When the metadata has a song title it goes under the
                                            // item title after a blank line, e.g. "Track 1", two
                                            // line separators, then "Song name".
                                            if (info.getSongTitle().length() > 0) {
                                                gotMetadata = true;
                                                trackInfoTitle = currentItem.title + newline + newline + info.getSongTitle();
                                            } else {
                                                trackInfoTitle = currentItem.title;
                                            }
                                            // gotMetadata becomes true if any of title, album,
                                            // artist or year is non-empty; it only selects the
                                            // analytics label.
                                            if (info.album.length() > 0) {
                                                gotMetadata = true;
                                                trackInfoAlbum = info.album;
                                            } else {
                                                trackInfoAlbum = "";
                                            }
                                            if (info.artist.length() > 0) {
                                                gotMetadata = true;
                                                trackInfoArtist = info.artist;
                                            } else {
                                                trackInfoArtist = "";
                                            }
                                            if (info.year.length() > 0) {
                                                gotMetadata = true;
                                                trackInfoYear = info.year;
                                            } else {
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = getString(R.string.audio_track_info_unavailable);
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            if (gotMetadata) {
                                                Analytics.logEvent("Audio", "Show Track Info", "Metadata present");
                                            } else {
                                                Analytics.logEvent("Audio", "Show Track Info", "No metadata");
                                            }
                                        } else {
                                            trackInfoTitle = currentItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = getString(R.string.audio_track_info_unavailable);
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            Analytics.logEvent("Audio", "Show Track Info", "No metadata (error getting metadata)");
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // An asset uri is relative to the playlist folder when one is set: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3". If openFd fails, the dialog is
                    // shown with the title only.
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = currentItem.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                uri = assetPath + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(fd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = currentItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = getString(R.string.audio_track_info_unavailable);
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        Analytics.logEvent("Audio", "Show Track Info", "No metadata (error getting metadata)");
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is read by
                        // StreamInfoTask from its uri.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(currentItem.uri);
                    }
                }
            } else {
                // No pending item, for example when dialog 3 is prepared again without one, shows
                // an "Unknown track" box with the full unavailable message.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackInfoTitle = "Unknown track";
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = getString(R.string.audio_track_info_unavailable_full);
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct radio button
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                int checkedItem = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(checkedItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int checkedItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than the three listed also ticks the off item.
                switch (repeatMode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(checkedItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-driven on restart. EXPANDED status expands again; SAVED
        // reloads with the one-day age limit; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio179766_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that a configuration-change instance is being retained; onPause resets the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Shown dialog state
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while dialog 2 is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups passed by setRingtoneWithPermission,
        // mapped here to ringtone, notification and alarm types. The pending values are cleared
        // afterwards in every case, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get the type of player we should use
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the player service only if we need to
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0, the same player type the
            // play button sends.
            Intent serviceIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the seek bar, times and buttons up to date for whatever the service is doing now.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio179766_PlaylistManager.isSavingOrExpanding(this)) {
            // Always save the playlist
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            // Only an established binding is released; the flags are reset so the next onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Nulling trackTitleView makes the next updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives the manager an empty playlist with this screen's path, modes and class before the
     * service starts, so the expand fills that object; the resource array ids travel as extras and
     * the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179766_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179766/playlist_555919_531164_179766";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio179766_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179766_track_files);
        expand.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179766_track_titles);
        expand.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179766_track_descriptions);
        expand.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179766_track_types);
        expand.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179766_playlist.json");
        // We expand and save, so the next time we can just load
        expand.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showProgressIndicator();
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.action.LOAD", null, this, Audio179766_PlaylistManager.class);
        load.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179766_playlist.json");
        load.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * The playlist is handed to the manager through its static setter before the service starts,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev531164.app555919.Audio179766.PlaylistManager.action.SAVE", null, this, Audio179766_PlaylistManager.class);
        save.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179766_playlist.json");
        Audio179766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service is playing this
     * activity's playlist; every broadcast about another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOwnPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name; a missing value or one PlaybackState
                    // lacks ends handling with no change.
                    String stateString = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if (stateString == null) {
                        return;
                    }
                    AudioService.PlaybackState newState;
                    try {
                        newState = AudioService.PlaybackState.valueOf(stateString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (newState) {
                        case Paused:
                            // Paused shows the play button and blinks the time; Playing restarts
                            // the seek bar updates and shows pause.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // While a track prepares, the title comes from the service and the
                        // position shows 0:00, with the pause button visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the bar and time reset, and the title is cleared unless it
                        // already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so per-track playing marks follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position uses the same units as the seek bar maximum, which
                        // updateSeekBar sets from the service duration; formatTime takes
                        // milliseconds.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty one is blanked while
                    // the service is stopped and a real title is on screen, so stale text is not
                    // shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title line; a broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Just display the error text
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receiver type for cache service broadcasts; its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the AudioService instance from the binder's serviceRef, then reconciles playlists: an
     * equal service playlist is adopted so both share one object, and an empty service gets this
     * activity's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Restarts blinking when the activity reconnects to a paused service.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Ensure the playlist state stays synchronized
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a different, non-empty playlist, nothing is pushed, so its
                // playback is left alone.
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
                // A pending refresh starts track 0 once a service is available.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; on connect it records the instance and passes the
     * cache data file name to requestPlay.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestPlay("Audio179766_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service also drops playlistLoader.
            playlistLoader = null;
        }
    };

    /**
     * Re-finds the seek bar and enables it only while the service plays this playlist. A prepared
     * player sets max to its duration, shows position and total (0:00 for -1) and, when playing,
     * schedules progressUpdater one second later; a user drag seeks the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOwnPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call that finds the player playing posts one more progressUpdater run.
                    if (audioService.isPlaying()) {
                        // Schedule next update for 1 second from now
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User changed the seek position
                        if (fromUser && audioService != null) {
                            if (isPlayingOwnPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Button visibility follows the player even when it is not yet prepared.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while the service is missing or plays another playlist, so drags cannot
                // seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes position and time once and reposts itself every 1000 ms while the service reports
     * playing; the chain ends on the first run after playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Unless we are playing, stop sweeping the time
                    if (audioService.isPlaying()) {
                        // Schedule next update for 1 second from now
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Input is in milliseconds, the unit the service reports positions and durations in.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    private void stopBlinking() {
        // After stopping the timer the label is forced visible, since the last tick may have
        // hidden it.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then returns it and the time label to zero.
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

    private void updatePlayPauseButtons(boolean playing) {
        // Playing only counts for this playlist, so another playlist playing still shows the play
        // button here. Exactly one of play and pause is visible.
        playing = playing && isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL and any
            // other mode use the plain shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon, told apart by inactive versus active tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and service playlists, updates the indicator, stores the mode
     * name under "PLAYLIST_MODE" and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set the mode on the locally cached playlist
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no local playlist or its
                // order differs from the local one, so a list the service shares with the activity
                // is not shuffled twice.
                if (playlist != null && !servicePlaylist.hasSameOrder(playlist) || playlist == null) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences mainPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (mainPreferences != null) {
            SharedPreferences.Editor mainEditor = mainPreferences.edit();
            if (mainEditor != null) {
                mainEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value at once.
                mainEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the mode to the service and the local playlist, then stores its name under
     * "REPEAT_MODE", which getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences mainPreferences = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (mainPreferences != null) {
            SharedPreferences.Editor mainEditor = mainPreferences.edit();
            if (mainEditor != null) {
                mainEditor.putString("REPEAT_MODE", repeatMode.name());
                mainEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Lazily creates the shared toast with empty text, then swaps in the new text and shows it;
     * null or empty text is ignored.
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

    private boolean isPlayingOwnPlaylist() {
        // True only when the service's playlist is the same list as the activity's by isSameAs;
        // false without a service or a playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Pushes newPlaylist into the service. If the service's list does not match the field playlist
     * and is a different list from newPlaylist, it is left untouched; if it is the same list, the
     * service's current track is located in newPlaylist and selected there, and the player state
     * is copied before the push.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to keep the service's current track selected in the new playlist
                    int indexInNewPlaylist = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist, first by item
                    // and then by uri: a track moved from position 3 to 5 gets index 5.
                    if (indexInNewPlaylist == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexInNewPlaylist), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexInNewPlaylist = newPlaylist.indexOf(currentItem);
                            if (indexInNewPlaylist == -1) {
                                // Try to find a matching file
                                indexInNewPlaylist = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexInNewPlaylist = -1;
                        }
                    }
                    // An index that is -1 or outside newPlaylist leaves its current selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(indexInNewPlaylist)) {
                        newPlaylist.setCurrentIndex(indexInNewPlaylist);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isCachedFilePresent(String uri) {
        // Needs a bound cache service and a non-empty uri; presence is a File.exists check on the
        // cache path for that uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private String getTypeName(int which) {
        String typeName = "";
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid, which are setRingtone's types rather
                // than context-menu groups.
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return typeName;
    }

    /**
     * Selects the track locally, pushes this playlist into the service and sends a play intent for
     * the index. If the service is not bound, the same intent is used to bind; if it is, the seek
     * bar is refreshed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so nothing plays when the list has no adapter or the
        // position has no item.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // Ensure we are playing the provided playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Ensure we pick up a new name for the track
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible) and the playlist's player
     * state and current track to the activity's own preferences; refreshPlaylistView reads
     * "listIndex" back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Creates the adapter once, with this activity as both listeners, then only swaps playlists
     * into it. It scrolls to the saved row and handles a pending refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179766));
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

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The pending refresh starts track 0 only when the service is stopped, or paused
                // on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Turns the refresh item into an indeterminate spinner; without the item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // Show it once the menu has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * Removing the action view brings back the refresh icon; the deferred request is cleared
     * either way.
     */
    private void hideProgressIndicator() {
        // Clear any previous progress indicator
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The label is looked up once and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, i, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179766");
        }
    }

    /**
     * Fills the dialog 2 fields for a stream. Real metadata (not the object returned by
     * TrackMetadata.empty(), compared by reference) gives a title line plus a five-line status
     * block; otherwise only the item title shows. Artist, album and year are cleared and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem currentItem, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = currentItem.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = currentItem.title;
            }

            // A status of 0 reads as offline and any other value as online; the listener and
            // bitrate lines follow, each on its own line.
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = currentItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentItem.description;
    }

    /**
     * Clears the task state at once, then on the main thread closes progress dialog 3, fills the
     * fields and opens dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem currentItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(currentItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri differs from the last uri
                    // recorded as bad.
                    if (isUnseenBadHtml(currentItem.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isUnseenBadHtml(String html) {
        // False for a null uri; true for any uri other than lastBadTrackHtml.
        return html != null && !html.equals(lastBadTrackHtml);
    }

    /**
     * Reconciles cache entries with the playlist and the player off the main thread, using the
     * activity held in the activity field. It returns whether any entry changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio179766 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean cacheChangedFlag = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingMusic = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another playlist, so the
                    // item match below is tested against it.
                    final AudioItem servicePlaying = playingMusic ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int iterator = 0; iterator < size; iterator++) {
                        // Cancellation is checked before each item so onStop's cancel ends the
                        // pass early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(iterator);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matching = item.matches(servicePlaying);
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Drop cache entries whose file is gone or caching is off
                                if (cacheItem.saved && !(cachingEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    cacheChangedFlag = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries start downloading without
                                // autoplay; live streams and non-downloadable items are skipped.
                                if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is reset to STOPPED unless the
                                    // entry is the track the service is on for this playlist.
                                    if (!(playingMusic && matching)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChangedFlag = true;
                                    }
                                }
                            }
                            // The current track's entry gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; any other player state leaves it as it is.
                            if (playingMusic && matching) {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    boolean isStream = activity.audioService.isStreaming();
                                    if (isStream) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChangedFlag = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChangedFlag = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChangedFlag = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the saved flags are checked.
                    int size = activity.playlist.size();
                    for (int iterator = 0; iterator < size; iterator++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(iterator);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
                                    && !(cachingEnabled && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                cacheChangedFlag = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChangedFlag);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the group and position, then asks the user to open the system write-settings screen
     * for this package; onActivityResult handles request code 50. Negative or cancel clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through is OK
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings permission, so it is
        // treated as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or outside
     * touches go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the group and position, then checks the external storage permission. Without it, the
     * permission is requested, after a rationale dialog when the system asks for one, using the
     * group (1, 2 or 3) as request code. With it, the group is mapped to a RingtoneManager type
     * and set at once.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We sometimes need to show a reason
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType at
                                        // click time, so it is still the group stored when the
                                        // dialog opened.
                                        ActivityCompat.requestPermissions(Audio179766.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through is OK
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already granted
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Alarm group 3 becomes setRingtone type TYPE_ALARM.
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is not found, so the saved state keeps
        // the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * ringtoneType is a RingtoneManager type. It checks external storage, the playlist and the
     * index, refuses live streams and ringtones without a phone, and otherwise hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // See if we can write the ringtone to external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem selectedTrack = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedTrack != null) {
                    if (selectedTrack.type.isLiveStream()) {
                        // getTypeName throws IllegalArgumentException for a type other than the
                        // three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present: title "Song", artist "A"
     * and year "2001" give "Song (A, 2001)", and album "B" alone gives "Song (B)". Remote items
     * add a space and the uri; a missing title uses the uri. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artistDescription = audioItem.artist;
                if (artistDescription != null && artistDescription.length() > 0) {
                    hasArtist = true;
                }
                String albumDescription = audioItem.album;
                if (albumDescription != null && albumDescription.length() > 0) {
                    hasAlbum = true;
                }
                String yearDescription = audioItem.year;
                if (yearDescription != null && yearDescription.length() > 0) {
                    hasYear = true;
                }
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                }
                if (hasArtist) {
                    nowPlayingText += artistDescription;
                    if (hasAlbum) {
                        nowPlayingText += ", " + albumDescription;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + yearDescription;
                    }
                } else if (hasAlbum) {
                    nowPlayingText += albumDescription;
                    if (hasYear) {
                        nowPlayingText += ", " + yearDescription;
                    }
                } else if (hasYear) {
                    nowPlayingText += yearDescription;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Otherwise we only have the filename
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runnable that closes progress dialog 3 and tells the user the track info could not be read.
     */
    final class Audio179766$19
        implements Runnable
    {

        final Audio179766 owner;

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // Dialog 3 is removed first so that it does not stay on screen behind the message.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio179766$19(Audio179766 owner)
        {
            this.owner = owner;
        }
    }

    /**
     * Listener that closes dialog 3 and shows dialog 2 with the item title and description plus
     * the artist, album and year from the metadata, or empty strings when the metadata is null. It
     * calls the dialogs directly, without posting to the handler.
     */
    final class Audio179766$17
        implements TrackInfoListener
    {

        final Audio179766 owner;
        final com.mivorio.dev531164.app555919.AudioItem item;

        @Override
        public final void onTrackInfo(com.mivorio.dev531164.app555919.TrackMetadata metadata)
        {
            owner.removeDialog(3);
            owner.trackInfoTitle = item.title;
            if (metadata != null)
            {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        Audio179766$17(Audio179766 owner, com.mivorio.dev531164.app555919.AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    }

    /**
     * Fallback runnable that shows dialog 2 with only the item title and description after an
     * asset read failure.
     */
    final class Audio179766$18
        implements Runnable
    {

        final Audio179766 owner;
        final com.mivorio.dev531164.app555919.AudioItem item;

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        Audio179766$18(Audio179766 owner, com.mivorio.dev531164.app555919.AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    }

    /**
     * Listener for a stream lookup on a captured item: results go to showTrackInfo, and errors
     * with codes -3 or -1 record the uri so isUnseenBadHtml skips later lookups of it.
     */
    final class Audio179766$16
        implements TrackInfoListener
    {

        final Audio179766 owner;
        final com.mivorio.dev531164.app555919.AudioItem item;

        @Override
        public final void onTrackInfo(com.mivorio.dev531164.app555919.TrackMetadata metadata)
        {
            // This forwards stream metadata for the captured item to the owning activity.
            owner.showTrackInfo(item, metadata);
        }

        public final void onError(String html, int code)
        {
            switch (code)
            {
            case -3:
            case -1:
                // Every other error code leaves lastBadTrackHtml unchanged, so the uri may be
                // fetched again.
                owner.lastBadTrackHtml = html;
                break;
            default:
                break;
            }
        }

        Audio179766$16(Audio179766 owner, com.mivorio.dev531164.app555919.AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    }
}
