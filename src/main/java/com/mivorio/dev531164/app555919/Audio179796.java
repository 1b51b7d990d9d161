/*
 * Runs an audio playlist screen whose list and controls drive a bound AudioService, mostly by
 * sending it intents through startService. The playlist is built at once from resource arrays or,
 * when those arrays need expanding, is loaded, expanded and saved by Audio179796_PlaylistManager,
 * which answers through broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into title, button, blink and seek bar updates; onStart binds the service and
 * registers receivers, and onStop undoes both. Shuffle and repeat modes live in shared preferences
 * and are copied into the local and service playlists. Sound-setting permission steps share
 * pendingRingtoneType and pendingTrackIndex, and background tasks fetch track info for two
 * dialogs.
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
 * Serves as its own click listener for the control buttons and as the PlaylistAdapter's context
 * menu and item click listener. The adapter reports a track index and this class resolves it
 * against playlist. Most handlers first check audioService and playlist for null, because either
 * can be absent until the service connects or the playlist manager broadcasts a result.
 */
public class Audio179796 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    //==============================================================================================
    // Constants
    //----------------------------------------------------------------------------------------------
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These three values do triple duty. They are context menu group ids, the codes kept in
     * pendingRingtoneType, and the request codes handed to ActivityCompat.requestPermissions,
     * which onRequestPermissionsResult switches on to pick the RingtoneManager sound type. They
     * must stay distinct from every GROUP_ITEM value and from REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int RINGTONE_TRACK = 1;
    private static final int NOTIFICATION_TRACK = 2;
    private static final int ALARM_TRACK = 3;

    // Context menu groups
    private static final int GROUP_ITEM_SHARE = 4;
    /**
     * Group ids read back by onContextItemSelected, where the item id carries the track index.
     * onCreateItemContextMenu adds only the track info, share and sound entries. Any of these
     * groups that reaches onContextItemSelected is handled by its matching case, and an unknown
     * group goes to the base class.
     */
    private static final int GROUP_ITEM_TRACK_INFO = 6;
    private static final int GROUP_ITEM_CACHE_AND_PLAY = 11;
    private static final int GROUP_ITEM_CACHE = 12;
    private static final int GROUP_ITEM_DEQUEUE = 13;
    private static final int GROUP_ITEM_PLAY = 14;
    private static final int GROUP_ITEM_PLAY2 = 15;
    private static final int GROUP_ITEM_PAUSE = 16;
    private static final int GROUP_ITEM_STOP = 17;
    private static final int GROUP_ITEM_REPLAY = 18;
    private static final int GROUP_ITEM_REMOVE = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Dialog ids live apart from
     * menu group ids, so sharing the values 2 and 3 with the sound constants causes no clash.
     */
    private static final int TRACK_INFO_CONTENT = 2;
    private static final int TRACK_INFO_FETCH = 3;

    private static boolean initialized = true;

    //==============================================================================================
    // Static Fields
    //----------------------------------------------------------------------------------------------
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    //==============================================================================================
    // Instance Fields
    //----------------------------------------------------------------------------------------------
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding marks that a bindService call has already been made, so onStart does not bind
     * a second time before the connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created on the main thread together with the activity, so Runnables posted to it from track
     * info callbacks run on the UI thread, where dialogs and toasts are handled.
     */
    private final Handler handler = new Handler();

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation. The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Phase flag for blinkController. Each tick shows the current time when this is true and hides
     * it when false, then flips the flag.
     */
    private boolean blinkVisible = false;

    /**
     * Looked up lazily and cached. When both this and pauseButton exist, updatePlayPauseButtons
     * keeps exactly one of them visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the next onServiceConnected or refreshPlaylistView starts track 0 and resets this
     * flag. onCreate always starts it as false.
     */
    private boolean refreshPending;

    /**
     * Non-null exactly while registered: onStart creates and registers it once, and onStop
     * unregisters it and sets it back to null. ringtoneReceiver and playlistReceiver follow the
     * same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection once bound. Replay, remove and cache actions call it directly when it
     * is present and otherwise fall back to intents for AudioCacheService. Dequeue and
     * CacheRefreshTask need it to be bound.
     */
    private AudioCacheService cacheService;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick shuffle or repeat taps replace its text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. It decides
     * whether onCreate loads through the manager, whether onStop saves and whether onRestart
     * reloads. It is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Background color of the music_controls layout. It is updated only when applyThemeColors
     * receives a background other than -1.
     */
    private int controlsColor;
    /**
     * Tints for the controls: 0xDFFFFFFF is white with alpha 0xDF. applyTheme overwrites both
     * during onCreate, so these starting values apply only before that call.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Refresh action item. It stays null until onCreateOptionsMenu keeps it and becomes null again
     * when the menu drops it. showProgressIndicator needs it in order to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu shows
     * the spinner then. It survives recreation through instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is kept in instance state.
     */
    private boolean needRefreshAction;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * With these starting values, which this class never changes, the track context menu offers
     * only track info and share, and the sound cases in onContextItemSelected skip their work.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the share entry in the context menu and its handler. shareMenuEnabled
     * gates the share item in the toolbar in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cancelled and dropped in onStop. Its loop checks isCancelled between tracks, so cancelling
     * ends the work early.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Dialog state written in onSaveInstanceState and read back in onCreate, so an open track info
     * dialog can be shown again with the same text and scroll position after recreation. A section
     * whose string is empty or null is hidden.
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
     * Item whose info fetch is starting or running. It must be set before
     * showDialog(TRACK_INFO_FETCH), because onPrepareDialog reads it to start the fetch. It is
     * saved as a Parcelable and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    Cancellable infoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null, written from fetch
     * callbacks; volatile makes that write visible to the UI thread. isNewHtmlUrl returns false
     * for this uri, so a second request for it shows the title without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Pending sound request; -1 in both fields means none. Both are set before asking for the
     * write-settings or storage permission and reset to -1 after every outcome: grant, denial,
     * cancel or immediate completion.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Passed to AdsConfig.getAppName for the share fallback text.
     */
    int appNameId = -1;
    /**
     * Rotation of the default display, captured in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    //==============================================================================================
    // Event Handlers
    //----------------------------------------------------------------------------------------------
    /**
     * Create playlist context menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An index the playlist rejects leaves the menu empty. Each item's id is the track index,
        // which onContextItemSelected reads back with getItemId. The track info entry appears only
        // when the item itself is non-null; a null item just gets the generic header.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add track info item
                menu.add(GROUP_ITEM_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add sound configuration menu items
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(RINGTONE_TRACK, trackIndex, 0, R.string.audio_context_menu_ringtone);
            // Only the ringtone entry also needs a phone radio; the notification and alarm entries
            // depend on their flags alone.
            if (notificationEnabled)
                menu.add(NOTIFICATION_TRACK, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_TRACK, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_ITEM_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.logEvent("Audio", "Play", "Audio179796");
        }
    }

    //==============================================================================================
    // Protected Methods
    //----------------------------------------------------------------------------------------------
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        // -1 means keep the current background. The foreground color goes to applyTheme, where -1
        // means take the color from the toolbar theme instead.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsColor);
        }
        applyTheme(foregroundColor);
    }

    /**
     * Get the names of activities associated with this template
     *
     * @return String[] - Array of activity names
     */
    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        String name = "none";
        return adHelper.isEnabled(this, name);
    }

    /**
     * Set the layout for this activity
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the system write-settings screen. The grant is read with
        // canWriteSettings rather than from resultCode. With a grant and a stored request the flow
        // moves on to the storage permission step, which keeps the pending values; without a grant
        // the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Check for permission to write settings
            if (canWriteSettings()) {
                // Do we have a stored track index?
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    // Yes. Look for storage write permission
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Clear the pending request
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every request code, including this one, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //==============================================================================================
    // Event Handlers
    //----------------------------------------------------------------------------------------------
    /**
     * Handle button click which occur outside the ListView
     *
     * @param v View for which click has been clicked
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored. Every service command is sent as an intent to the bound
        // service's own class through startService, so play, pause or stop tapped before
        // onServiceConnected has set audioService does nothing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Play first hands the service this playlist and clears retryCount. It then
                    // starts at the playlist's current index, or at 0 when there is no playlist,
                    // with PLAYER_TYPE 0.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179796");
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
                // If the service is playing this playlist, the service changes track itself.
                // Otherwise only the local cursor moves and the list is redrawn to show the new
                // current row; playback does not start.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, starting from the stored preference rather than
                // the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved
                // preference, and shows a toast naming the new mode.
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
                }
            }
        }
    }

    /**
     * Handle context menu selections
     *
     * @param item MenuItem  The context menu item selected
     * @return boolean True if the item was processed, else false
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indices set by onCreateItemContextMenu; -1 goes straight to the base
        // class. A known group returns true even when its flag, playlist or service check meant it
        // did nothing. Only unknown groups defer to the base class.
        boolean result;
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Sound entries first need the write-settings grant, which canWriteSettings always
                // reports before Android M. With it, requestStoragePermission runs next. Without
                // it, requestWriteSettingsPermission asks, and onActivityResult resumes at the
                // storage step.
                case RINGTONE_TRACK:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_TRACK, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TRACK, id);
                        }
                    }
                    break;
                case NOTIFICATION_TRACK:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_TRACK, id);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_TRACK, id);
                        }
                    }
                    break;
                case ALARM_TRACK:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_TRACK, id);
                        } else {
                            requestWriteSettingsPermission(ALARM_TRACK, id);
                        }
                    }
                    break;
                // Shares the selected track's formatted text as text/plain. When the formatted
                // text is empty it uses the listening_to string with the app name instead. A
                // missing item or playlist shows an error toast and sends nothing.
                case GROUP_ITEM_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String textToShare = formatNowPlaying(audioItem);
                                if (textToShare.length() == 0)
                                    textToShare = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
                // pendingItem must be set before showDialog, because onPrepareDialog for
                // TRACK_INFO_FETCH reads it to start the background fetch. A missing item opens no
                // dialog.
                case GROUP_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_FETCH);
                        }
                    }
                    break;
                case GROUP_ITEM_PLAY:
                    // Play audio item
                    playTrack(id);
                    Analytics.logEvent("Audio", "Play", "Audio179796");
                    break;
                case GROUP_ITEM_PLAY2:
                    // Play audio item
                    playTrack(id);
                    Analytics.logEvent("Audio", "Play", "Audio179796");
                    break;
                // Pause, stop and replay act only when the service holds this playlist and the
                // chosen row is its current track. Before sending the command they also clear
                // retryCount and turn auto play off.
                case GROUP_ITEM_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (playingCurrentPlaylist) {
                            // Pause playback
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_ITEM_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (playingCurrentPlaylist) {
                            // Stop playback
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track, replay rewinds with seekTo(0) without sending a play
                // command and resets the cached progress for the uri. For any other row with the
                // cache service bound, only its stored progress is reset. The list is redrawn only
                // if one of these happened.
                case GROUP_ITEM_REPLAY:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        boolean refreshView = false;
                        if (playingCurrentPlaylist) {
                            // Stop playback
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            refreshView = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            refreshView = true;
                        }

                        // Refresh the view
                        if (refreshView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // With the cache service bound, the cached copy is deleted directly. Otherwise a
                // DELETE intent starts AudioCacheService with the uri as FROM_URI.
                case GROUP_ITEM_REMOVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only downloadable, non-live items can be cached. The third download argument is
                // false here and true for cache-and-play, matching the AUTOPLAY extra used when
                // the service has to be started by intent.
                case GROUP_ITEM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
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
                case GROUP_ITEM_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179796");
                        }
                    }
                    break;
                // Dequeue needs the cache service to be bound; with it unbound nothing happens,
                // because there is no intent fallback.
                case GROUP_ITEM_DEQUEUE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls are inflated before their buttons are looked up, the
        // RecyclerView and its layout manager exist before any playlist is shown, and saved state
        // is read before deciding how old a stored playlist may be.
        super.onCreate(savedInstanceState);

        // Set the activity title
        setActivityTitle(R.string.Audio179796_activity_title);


        // Inflate the music controls and set up the click listeners
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's id on the inflated layout, so later lookups of
            // music_controls, for example in applyThemeColors, find the controls.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null)
            shuffleModeButton.setOnClickListener(this);


        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null)
            repeatModeButton.setOnClickListener(this);

        // True when restored state had a fetch in progress or an open info dialog. Either case
        // passes 0 instead of 86400000 ms (24 hours) as the playlist age limit below.
        boolean haveTrackInfo = false;

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size, so updates need
        // no full relayout of the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Did we restore state?
        if (savedInstanceState != null) {
            // Each key must match the one written in onSaveInstanceState, including "LastBad7Html"
            // and "GettingTrackInfo". A missing key gives null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = (pendingItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Action for refreshing playlist
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always false after creation, so a restored state never autoplays track 0.
        refreshPending = false;

        // There are three routes. If the playlist manager is already loading or expanding, nothing
        // new is started and its broadcast will deliver the playlist. If the arrays need
        // expansion, a saved JSON playlist is requested. Otherwise the playlist is built right
        // here from resources and shown without the manager.
        if (!Audio179796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179796_track_types, R.array.Audio179796_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 ms as MAX_AGE_MILLISECS, while a
                // recreation that restored a pending fetch or an open info dialog passes 0.
                loadPlaylist((!showingTrackInfo && !haveTrackInfo ? 86400000L : 0L));
            } else {
                // Built synchronously, with shuffle and repeat taken from saved preferences, so
                // refreshPlaylistView can show it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179796/playlist_555919_531164_179796";

                // Load the playlist from the bucket of assets
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio179796_track_files, R.array.Audio179796_track_titles, R.array.Audio179796_track_descriptions, R.array.Audio179796_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();

                // Display the playlist
                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy still works out expandability, so the
            // refresh action appears; after recreation the restored flags are kept. The spinner is
            // shown only while the manager is expanding, not while it is loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179796_track_types, R.array.Audio179796_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Display progress indicator if expanding playlist
            if (Audio179796_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; loadBanner receives null if that layout is absent.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Record orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation stays -1 if no default display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the active color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per dialog id until removeDialog discards that dialog, while onPrepareDialog
        // runs on every show. The OK and cancel handlers of the content dialog clear
        // showingTrackInfo, so a later save does not record the dialog as open.
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_CONTENT:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case TRACK_INFO_FETCH:
                // An indeterminate spinner shown while a fetch runs. Cancelling it stops the
                // running task, forgets pendingItem and removes the dialog, so a later request
                // builds a new one. When no task is running, the cancel does no cleanup.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_FETCH);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar when enabled and removed otherwise. The refresh item
        // is kept only when needRefreshAction is set, and a spinner requested earlier is shown now
        // that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Should we show the share menu item?
        if (shareMenuEnabled) {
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

        // Set up the refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgressIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the base class's createOptionsMenu, which receives the same
        // inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch, forgets pendingItem and the service reference, and stops
        // the blink timer.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkController != null)
            blinkController.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds its text in one of three ways. With a prepared service it wraps the
        // now-playing text in listening_to, unless that text is empty or equals no_track, then
        // appends the current item's uri if the item is remote. Without one it formats the
        // playlist's current item. If the text is still empty it uses listening_to with the app
        // name.
        boolean eventHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String textToShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        textToShare = getString(R.string.listening_to, nowPlaying);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    // Example: now-playing text "Song" with a remote item gives
                    // listening_to("Song"), a space and the uri. With no usable text the uri
                    // stands alone.
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (textToShare.length() > 0)
                            textToShare += " ";
                        textToShare += nowPlayingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        textToShare = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (textToShare.length() == 0)
                    textToShare = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                eventHandled = true;
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;
            // The scroll position is saved before expansion replaces the list, so
            // refreshPlaylistView can restore it when the EXPANDED broadcast arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179796");
                Analytics.logEvent("Audio", "Refresh", null);
                eventHandled = true;
                break;
            // Shuffle choices leave eventHandled false, so the base class also sees them and
            // supplies the return value.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices are applied and consumed only when a playlist exists; otherwise they
            // fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            // Always shows no_current_track and consumes the event.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
        }
        return (eventHandled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        // Saves scroll position, player state and current track each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog. Each TRACK_INFO_FETCH show therefore starts a
        // fresh fetch from pendingItem, and each content show refills the view from the trackInfo
        // fields.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_CONTENT) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    {
                        // An empty or null title shows track_has_no_title. Each later block hides
                        // its heading, divider line and text when its string is empty or null, and
                        // otherwise shows all three with the text.
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (albumText != null)
                                albumText.setVisibility(View.GONE);
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (yearText != null)
                                yearText.setVisibility(View.GONE);
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after layout with the new
                                // text, restoring the saved trackInfoScrollY offset.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_FETCH) {
            // There are four routes. A live stream whose uri is not the last failed one is fetched
            // with MetadataFetchTask. A live stream whose uri last failed is shown at once with
            // empty metadata. A non-live asset is read with AssetInfoTask from its file
            // descriptor. Any other item is read with StreamInfoTask from its uri. A null
            // pendingItem closes the dialog with an error toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtmlUrl(item.uri)) {
                        pendingItem = item;

                        // Get from the web
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                // A null result records the uri as lastBadHtml, so the next
                                // request for the same stream skips the fetch. The spinner is then
                                // closed and a toast shown through the handler.
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_INFO_FETCH);
                                                Toast.makeText(Audio179796.this, getString(R.string.error_unable_to_get_track_metadata, item.title), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } else {
                                    showTrackInfo(item, result);
                                }
                            }
                        };
                        // infoTask is stored before execute, so the progress dialog's cancel and
                        // onDestroy can stop it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        // Bad location.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // Behaves like the live stream callback: a null result records the uri as
                    // lastBadHtml and reports an error, and anything else goes to showTrackInfo.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata result) {
                            if (result == null) {
                                lastBadHtml = item.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_FETCH);
                                            Toast.makeText(Audio179796.this, getString(R.string.error_unable_to_get_track_metadata, item.title), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                showTrackInfo(item, result);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // It's an asset
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item uri: folder
                            // "music" with uri "a.mp3" gives "music/a.mp3", and a null or empty
                            // folder leaves "a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            // openFd failed before the task started, so the task and pending item
                            // are dropped and the error is reported through the handler.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_FETCH);
                                        Toast.makeText(Audio179796.this, getString(R.string.error_unable_to_get_track_metadata, item.title), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the dialog is closed with a
                // generic unknown-track error and the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_FETCH);
                            Toast.makeText(Audio179796.this, getString(R.string.error_unable_to_get_track_metadata, getString(R.string.track_info_unknown)), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the saved preferences, so the
        // menu also reflects changes made with the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleOption = subMenu.findItem(id);
                if (shuffleOption != null)
                    shuffleOption.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Falls back to the off entry if the repeat mode matches no case.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
                MenuItem repeatOption = subMenu.findItem(id);
                if (repeatOption != null)
                    repeatOption.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound constant passed to requestPermissions, so it selects the
        // RingtoneManager type. Only a first result of PERMISSION_GRANTED sets the sound; an empty
        // result array does nothing.
        switch (requestCode) {
            case RINGTONE_TRACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_TRACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_TRACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending track
        pendingRingtoneType = -1;
        // The pending request is cleared for every request code, including those handed to the
        // base class.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react. Ads refresh first. A manager status of EXPANDED then
        // triggers a new expansion, and SAVED triggers a reload that accepts a copy up to 86400000
        // ms (24 hours) old; any other status does nothing.
        super.onRestart();

        // Refresh the playlist if needed
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio179796_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // onPause clears this flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. pendingItem is written only when present, and
        // the scroll offset only while the info dialog is showing; otherwise onCreate falls back
        // to null and 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binding uses BIND_AUTO_CREATE, which creates the service if needed, and the rest of the
        // setup happens in audioConnection.onServiceConnected. Each receiver is registered only
        // while its field is null, so a repeated onStart without onStop does not register it
        // twice.
        super.onStart();

        // Set up the playback mode
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Marked before the call, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio service receiver
        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }

        // Set up the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }

        // Set up the playlist receiver
        if (playlistReceiver == null) {
            // Results from the playlist manager service, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }

        // Before the service connects this disables the seek bar; onServiceConnected calls it
        // again once the service is bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop, unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio179796_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove references to UI
        trackTitleView = null;
        // The cached title and seek bar views are dropped, so setTrackTitle and updateSeekBar look
        // them up again, and progressUpdater stops reposting once seekBar is null.
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //==============================================================================================
    // Class Implementation
    //----------------------------------------------------------------------------------------------
    // Service Connections -------------------------------------------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // audioService is set before updateSeekBar, which needs it to enable the bar and read
            // the duration and position.
            serviceBound = true;

            // Enable the seekbar
            updateSeekBar();

            // Blink when paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Paused playback makes the current time blink from the moment the service
                // connects.
                if (blinkController != null)
                    blinkController.start();
            }

            // Make sure the service playlist reflects the current playlist
            if (playlist != null && audioService != null) {
                // Sync rule: an empty or missing service playlist receives this one. A service
                // playlist that isSameAs this one replaces the local reference, so both share
                // index and state, and the adapter is pointed at it. Any other service playlist is
                // left playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play the selected track if needed
                if (refreshPending) {
                    // A pending refresh plays track 0 only once the service is available.
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators follow the saved preferences, even when no playlist is loaded.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here.
            serviceBound = false;
        }
    };
    /**
     * Holds the cache service once bound and asks it to requestPlay with the
     * "Audio179796_cache.dat" name. On disconnection it clears cacheBound and playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load the cached files list for operation.
            cacheService.requestPlay("Audio179796_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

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
     * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with the saved shuffle and repeat modes. LOADED also saves it back and
     * restarts blinking when paused, while EXPANDED hides the spinner. NOT_LOADED starts an
     * expansion, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load the service with the new playlist
                boolean playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // playlistWasPlaying was computed just above against the old playlist, before the
                // field is replaced. It is also true when the service has no playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179796_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new
                    // playlist first. The later setPlaylist under playlistWasPlaying then installs
                    // it even where the sync returned early.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving straight after loading writes the playlist, with the current modes
                    // applied, back through the manager.
                    savePlaylist();

                    // Restore current item
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();

                    // Blink when paused
                    if (audioService != null)
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null)
                                    blinkController.start();
                            }
                        }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Load the service with the new playlist
                boolean playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179796_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistWasPlaying) {
                        // Restore current item
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            } else if (!"com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch; SAVED has no effect. The STATUS
                // extra names a PlaylistStatus value.
                String status = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * broadcasts about another playlist never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    // Playback state
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or names no PlaybackState is ignored.
                    if (state == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing and Playing show the pause button and stop blinking with the time
                    // left visible; Preparing also resets the bar to 0:00 and shows the
                    // now-playing text. Paused shows play and blinks. Stopped resets the bar,
                    // shows play and blanks the title unless it reads no_track.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar rereads duration and position and restarts
                            // progressUpdater while playing.
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null)
                                blinkController.start();
                            break;
                        case Stopped:
                            // Looked up here because onStop may have dropped the cached seek bar.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }

                    // Refresh cell text
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The whole list is redrawn after any state change, so the row text reflects
                    // the new state.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    // Reposition in audio item
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra gives 0, shown as 0:00.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // 'Now playing' text message
                    String msg = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");

                    // Use 'no track' if no message
                    String newText;
                    // Example: an empty message shows no_track. A non-empty message that arrives
                    // while the service is stopped, and while the title shows something other than
                    // no_track, becomes an empty title instead.
                    if (msg == null || msg.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        newText = msg;

                        // Stopped?
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                    newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if (!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // Playback error
                    String msg = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (msg != null) {
                        setTrackTitle(msg);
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

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so the time shows on one tick and hides on the next.
            // Callers that stop the timer also force the view visible, so it never stays hidden.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the live position once per run and reposts itself every 1000 ms (one second)
            // while the service is playing. It stops by itself when playback stops, when the
            // service reference is null, or when onStop has dropped seekBar. A position of -1
            // shows 0:00.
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

                    // Run again while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles each playlist row with the cache service off the UI thread. Saved entries that
     * fail the file check lose their saved flag, and with auto download on, queued entries start
     * downloading. Stale playing or streaming states become STOPPED, and the service's current
     * item gets PLAYING, STREAMING or PAUSED. It returns whether anything changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio179796 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Any write to the cache service sets this, even one that writes the same state again.
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // When the service holds another playlist, an empty placeholder stands in for
                    // its current item, and no row takes the current-item branch because
                    // servicePlaylistLoaded is false.
                    boolean servicePlaylistLoaded = activity.playlist.isSameAs(servicePlaylist);
                    AudioItem currentItem = (servicePlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each row, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean isCached = false;
                                    // A cached entry counts as present only when cacheEnabled is
                                    // on and the file exists; with cacheEnabled off every cached
                                    // flag in the playlist is cleared.
                                    if (cacheEnabled && activity.cacheService != null && uri != null && uri.length() > 0) {
                                        String path = activity.cacheService.getPath(uri);
                                        File f = new File(path);
                                        isCached = f.exists();
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setSaved(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: with autoDownload on, a QUEUED row that is downloadable
                                // and not live starts downloading. A PLAYING row that is not the
                                // service's current item, or any PLAYING row while the service
                                // holds another playlist, becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Kick off a download
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!servicePlaylistLoaded || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Is there an item currently playing?
                            if (servicePlaylistLoaded && isCurrentItem) {
                                // This runs after the stale-state reset above, so the current row
                                // always ends with the service's live state. A current row that is
                                // neither playing nor paused keeps its state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved flags are checked, and play
                    // states are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean isCached = false;
                                    if (cacheEnabled && activity.cacheService != null && uri != null && uri.length() > 0) {
                                        String path = activity.cacheService.getPath(uri);
                                        File f = new File(path);
                                        isCached = f.exists();
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setSaved(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed for the raw AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled task never redraws.
            if (!isCancelled()) {
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //==============================================================================================
    // Internal Methods
    //----------------------------------------------------------------------------------------------
    private String formatNowPlaying(AudioItem item) {
        // Builds listening_to text from the item: its title, then the album, artist and year that
        // are present, in parentheses and joined by ", ". A remote item then gets a space and its
        // uri. Example: title "Song", artist "Ann", year "2001" gives "Song (Ann, 2001)". A
        // missing title uses the uri alone, and a null item, or one with no title and no uri,
        // gives empty inner text.
        String playText;
        // Now playing text displays title, album, artist and year if present
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    String text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist)
                            text += ", " + artist;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveYear) {
                        text += year;
                    }
                    // Example: title "Song", album "Live", year "1999" with no artist gives
                    // "Song (Live, 1999)".
                    title = text + ")";
                }
                // Remote items append their uri: title "Song" with no other fields gives "Song", a
                // space and the uri.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                playText = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                playText = item.uri;
            } else {
                playText = "";
            }
        } else {
            playText = "";
        }

        return getString(R.string.listening_to, playText);
    }

    private void loadPlaylist(long expirationTimeSpan) {
        // Asks the playlist manager to read Audio179796_playlist.json, passing the age limit as
        // MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the broadcasts that answer it.
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.action.LOAD", null, Audio179796.this, Audio179796_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179796_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeSpan);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // May be called from a fetch callback, so only the task fields are cleared on the calling
        // thread, and the dialog work is posted to the UI handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_FETCH);
                    // A null result, or one identical (==) to TrackMetadata.empty() as
                    // onPrepareDialog passes for a stream that failed before, shows just the item
                    // title with an empty status section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // The status reads online for any non-zero metadata.status and offline for
                        // 0.
                        String status = metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each from its own string resource.
                        trackInfoShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections. The description comes from the item, and the scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The analytics label depends on whether the uri is still the last failed one.
                    showDialog(TRACK_INFO_CONTENT);

                    // Analytics
                    if (isNewHtmlUrl(item.uri))
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Hand a newly loaded playlist to the service, keeping its current track when the
     * service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or null playlist does nothing. With no service playlist, the new one is
        // installed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist does not match the current one, it must still be
                // isSameAs the new playlist, or the service is left untouched. The current track
                // index is then carried over: the service's own index if that row is its current
                // item, otherwise the current item's position in the new playlist, found by item
                // and then by uri. An index that is still -1 or invalid leaves the new playlist's
                // index alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied from the service whenever the service has a playlist,
                // even when the index was not carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable is showing and applies only the active tint; other modes
        // reset the icon and use the inactive tint.
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turning shuffle on, then to the
     * service playlist. It saves the mode as PLAYLIST_MODE and shows the message if one is given.
     * Menu paths pass null, so they change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Save the shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (playlist != null && shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // Reshuffle playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when hasSameOrder does not report the
                // local order, so a playlist shared with the local reference is not shuffled a
                // second time.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                    audioServicePlaylist.shuffle();
            }
        }

        // Save for restoration when service not available
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, and getShuffleMode reads the new value at once.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Each repeat mode sets its icon and tint. ONE_TRACK uses the repeat-one icon with the
        // active tint, and ALL_TRACKS uses the plain repeat icon with the active tint. OFF and any
        // other value use the plain icon with the inactive tint.
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Pushes the mode to the service and to the local playlist, then saves REPEAT_MODE, so
        // getRepeatMode returns it even when neither exists.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Set the indicator and save for restoration when service not available
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Notify user?
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument; a back
        // press or an outside touch goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean play) {
        // Example: play true while the service holds a different playlist still shows the play
        // button, since isPlaying needs both.
        boolean isPlaying = (play && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtmlUrl(String source) {
        // Example: with lastBadHtml "a", source "b" is new and "a" is not. With lastBadHtml null
        // any non-null source is new, and a null source is never new.
        boolean newPage = false;
        if (source != null) {
            if (lastBadHtml == null || !source.equals(lastBadHtml))
                newPage = true;
        }
        return newPage;
    }

    /**
     * Stores the request first, because the result arrives in a later callback. Without the
     * storage permission it either shows the rationale dialog or requests the permission directly,
     * with the sound constant as request code for onRequestPermissionsResult. With the permission,
     * the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermission(int type, int index) {
        // Store the request data
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Should we show an explanation?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is read at click time and passed as
                                        // the request code.
                                        ActivityCompat.requestPermissions(Audio179796.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        // Clear the pending track
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Clear the pending track
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu constant to the RingtoneManager type; any other type sets nothing but
            // still clears the pending request.
            switch (type) {
                case RINGTONE_TRACK:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TRACK:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TRACK:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending track
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always explains first. OK opens the system write-settings screen for this package, and
     * onActivityResult resumes with the pending values; negative, cancel or back clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Store the request data
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri names this app's package, so the settings
                                // screen opens on it.
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Clear the pending track
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clear the pending track
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Empty or null messages are skipped. The toast is made once with empty text and reused
        // for every later message.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        // Looked up lazily and cached, like the other time and title views.
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Apply the control colors; -1 takes the color from the toolbar theme
     */
    private void applyTheme(int color) {
        // -1 takes the active color from the toolbar theme's text color, and leaves the previous
        // value if the theme attribute is missing (id 0). The inactive color is derived from the
        // active one through the same theme, or equals it when there is no theme.
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);

        // Play, pause, prev, next, the title and both times use the active color. Shuffle and
        // repeat start with the inactive tint; updateShuffleIndicator and updateRepeatIndicator
        // later retint them for their mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(activeColor);
        titleText = (TextView) findViewById(R.id.time_current);
        if (titleText != null)
            titleText.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        titleText = (TextView) findViewById(R.id.time_total);
        if (titleText != null)
            titleText.setTextColor(activeColor);
    }

    /**
     * type is a RingtoneManager type, not a menu constant. The checks run in order: external
     * storage mounted, playlist present, a valid index with an item, not a live stream, and a
     * phone radio for ringtones. Only then does SetRingtoneService get the item, the playlist
     * folder and the type. Each failed check shows its own toast.
     */
    private void setTrackAsSound(int index, int type) {
        // Check for external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio179796.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio179796.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the intent service to copy & set the ringtone
                        Intent intent = new Intent(Audio179796.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio179796.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio179796.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio179796.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void playTrack(int trackIndex) {
        // The index is set on the playlist even if nothing plays. The item is read from the
        // adapter, so trackIndex is an adapter position.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        // Get the audio player item & invoke playback
        if (audioItem != null) {
            // Without a service reference nothing plays. Unlike the play button, this intent
            // carries no PLAYER_TYPE extra.
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                // Reset last location
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clear so the track title view is looked up again
                trackTitleView = null;

                // Bind service, which if bound will result in a
                // call to updateSeekBar
                if (!serviceBound) {
                    // If not yet bound, the same play intent is used for binding, and
                    // onServiceConnected refreshes the seek bar; if already bound, it is refreshed
                    // here.
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so a later save or comparison
        // still sees the latest text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private String getSoundTypeName(int type) {
        String name;
        // Only the three RingtoneManager types used in this class are named; any other value
        // throws IllegalArgumentException.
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
     * Expand playlist from template
     */
    private void expandPlaylist() {
        // Builds a template playlist with the saved modes and gives it to the manager before
        // starting the manager. It then sends the resource ids of the track arrays with
        // SAVE_AFTER_EXPANDING true. The spinner stays until an EXPANDED or ERROR_EXPANDING
        // broadcast hides it.
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179796_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179796/playlist_555919_531164_179796";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio179796_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179796_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179796_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179796_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179796_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179796_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as its context, context menu listener
        // and click listener; later calls only swap its playlist. The list then scrolls to the
        // saved listIndex, or 0 if none is saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179796));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Set the first visible position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // playlist that is not this one; either way the flag is cleared.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean inSync = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins, with OFF as the default name. The playlist, the service and
        // finally OFF are consulted only if that lookup yields null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            // Use playlist shuffle mode if loaded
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

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Position of the first fully visible row. NO_POSITION, as with an empty list, is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists;
                        // listIndex is always written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Gate for most service-driven UI: true only with a service reference, a playlist, and
        // isSameAs between the two.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime check for writing system settings, so this returns
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    @SuppressWarnings("deprecation")
    private boolean hasPhoneRadio() {
        // Defaults to true when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means
        // no radio.
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private void showProgressIndicator() {
        // Example: a refresh started in onCreate, before the menu exists, sets progressPending;
        // onCreateOptionsMenu then calls this again and the spinner appears.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideProgressIndicator() {
        // Also clears progressPending, so a later menu creation does not show a stale spinner.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    private void updateSeekBar() {
        // Looked up on every call, so a view dropped by onStop is found again. The bar is enabled
        // only while the service is playing this playlist; otherwise it is disabled and nothing
        // else changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The max is the track duration, and progress is set from getPosition and sent
                    // back through seekTo, so all three share one scale.
                    seekBar.setMax(audioService.getDuration());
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
                    int length = audioService.getDuration();
                    // -1 from getDuration shows 0:00 as the total.
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only while
                // this playlist is in the service; the current time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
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

                // Shows pause or play to match whether the service is playing this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Gives the manager the current playlist as its static current value, then asks it to
        // write Audio179796_playlist.json.
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179796.PlaylistManager.action.SAVE", null, this, Audio179796_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179796_playlist.json");
        Audio179796_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Listener holding the activity and item in fields. onTrackInfo forwards to showTrackInfo, and
     * onLoadError records the message as lastBadHtml for status -1 or -3 only.
     */
    static final class Audio179796$16 implements TrackInfoListener {
        final Audio179796 activity;
        final AudioItem item;

        Audio179796$16(Audio179796 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onLoadError(String message, int httpStatus) {
            switch (httpStatus) {
            default:
                break;

            case -3:
            case -1:
                activity.lastBadHtml = message;
                break;
            }
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Listener that fills artist, album and year from the metadata, or blanks all three when it is
     * null, then clears the trackInfoShoutcast section and shows the content dialog. It calls
     * removeDialog and showDialog directly, so it must run on the UI thread.
     */
    static final class Audio179796$17 implements TrackInfoListener {
        final Audio179796 activity;
        final AudioItem item;

        Audio179796$17(Audio179796 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            activity.removeDialog(TRACK_INFO_FETCH);
            activity.trackInfoTitle = item.title;
            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else {
                activity.trackInfoYear = activity.trackInfoAlbum = activity.trackInfoArtist = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_CONTENT);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Runnable that closes the fetch dialog and shows the content dialog with only the title and
     * the description.
     */
    static final class Audio179796$18 implements Runnable {
        final Audio179796 activity;
        final AudioItem item;

        Audio179796$18(Audio179796 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(TRACK_INFO_FETCH);
            activity.trackInfoTitle = item.title;
            activity.trackInfoYear = activity.trackInfoAlbum = activity.trackInfoArtist = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_CONTENT);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Runnable that closes the fetch dialog and reports that track info is unavailable.
     */
    static final class Audio179796$19 implements Runnable {
        final Audio179796 activity;

        Audio179796$19(Audio179796 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(TRACK_INFO_FETCH);
            // Dialog 3 is closed and no track info dialog is shown.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
