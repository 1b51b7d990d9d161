/*
 * Runs an audio player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService to play, pause, seek and step through tracks. Playlists that need
 * expanding go through the Audio179840_PlaylistManager service, whose LOAD, EXPAND and SAVE
 * results come back as broadcasts. Other playlists are built directly from resource arrays in
 * onCreate. onStart binds to the service and registers the receivers, onStop saves, unbinds and
 * unregisters them, and the receivers feed service state into the seek bar, buttons and title.
 * Shuffle and repeat modes live in shared preferences and are copied to both the activity's
 * playlist and the service's.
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

/**
 * Acts as the click listener for every control button and as the adapter's item-click and
 * context-menu callback. Playback is handled elsewhere: most actions either call the bound
 * AudioService directly or send it an intent whose action string comes from the service itself,
 * through getPlayAction, getPauseAction and the like. Many methods accept a null audioService,
 * since the binding may not have completed yet or may have been dropped in onStop.
 */
public class Audio179840 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Cancelled with interruption and cleared in onStop, so a CacheSyncTask does not keep
     * reporting into an activity that is no longer visible.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set as soon as bindService is called, so onStart does not issue a second bind while the
     * first connection is still pending. It is cleared together with serviceBound after unbinding
     * in onStop.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    /**
     * Receives the AudioService instance once binding completes and reconciles its playlist with
     * this activity's, so binding by itself does not start or restart playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder that exposes the service instance through
            // serviceRef. A binder of any other type makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service stops the blink timer, as the Paused branch of AudioServiceReceiver
            // does, so the elapsed-time label stops toggling.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.stop();
                }
            }

            // Keep the service in sync with this activity's playlist without restarting playback.
            if(playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // An empty or missing service playlist receives this activity's list, with
                // autoplay off and the retry counter reset. The service is then ready without
                // starting a track.
                if(service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSameAs(service_playlist)) {

                    // When both lists hold the same tracks, the activity takes the service's
                    // instance, so the service's current index and player state drive the list
                    // rows. If the lists differ, neither is touched: the service keeps its own
                    // list, isPlayingThisPlaylist stays false and the seek bar stays disabled.
                    playlist = service_playlist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter the_adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(the_adapter != null) {
                        the_adapter.setPlaylist(service_playlist);
                    }
                }

                // A pending reload plays the first track once and then clears the flag, so later
                // reconnects do not restart playback.
                if(reloadOnResume) {
                    playTrack(0);
                    reloadOnResume = false;
                }
            }

            // The indicators follow the saved preferences rather than the service, because
            // setShuffleMode and setRepeatMode write the preferences on every change.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference stays until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioReceiver;

    private static boolean firstLaunch = true;

    /**
     * On connection, stores the cache service, marks it bound and asks it to play the fixed
     * Audio179840_cache.dat entry. On disconnection it clears the bound flag and pendingLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio179840_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Holds the last text passed to setTrackTitle. It is saved under StatusText and reapplied in
     * onCreate. AudioServiceReceiver compares it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads are enabled.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    /**
     * True when Playlist.isExpandable reports that the track lists need expanding. Such playlists
     * are loaded and expanded through the playlist manager service. They also get a refresh menu
     * action, are reloaded in onRestart and are saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or refreshList call starts track 0, and both places
     * clear the flag afterwards. onCreate resets it to false.
     */
    private boolean reloadOnResume;

    /**
     * True from onRetainCustomNonConfigurationInstance, which the platform calls when the activity
     * is recreated for a configuration change, until the next onPause clears it.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the elapsed-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label, the second shows it and the third hides it again.
     * Ticks do nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * refreshItem points at the refresh action while the options menu keeps it. refreshRunning
     * records a spinner that was requested before the menu existed. needRefreshAction decides
     * whether onCreateOptionsMenu keeps the refresh action at all. Both flags survive recreation
     * through the saved-state bundle.
     */
    private MenuItem refreshItem;
    private boolean refreshRunning;
    private boolean needRefreshAction;

    /**
     * applyThemeColors(int) overwrites activeColor and inactiveColor from the toolbar theme. The
     * initial values remain only when the theme attribute cannot be resolved.
     */
    private int controlsBackgroundColor;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;

    /**
     * These fields stage the contents of dialog 2. showTrackInfo or the Audio179840$17 listener
     * fills them, and onPrepareDialog copies them into the inflated views. onSaveInstanceState and
     * onCreate carry them across recreation, so the dialog reopens with the same text and scroll
     * position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched while progress dialog 3 is shown. It is saved
     * under GettingTrackInfo. A non-null value after recreation makes onCreate load the playlist
     * with a maximum age of 0 instead of one day.
     */
    AudioItem pendingItem;
    Cancellable trackInfoTask;
    /**
     * Volatile because TrackInfoListener callbacks write it and isNewBadHtml reads it; each write
     * is then visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    /**
     * Passed to AdsConfig.getAppName to build the fallback share text when no track text is
     * available.
     */
    int appNameId = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
     * older than max_age milliseconds. The answer arrives as a broadcast. PLAYLIST_LOADED installs
     * the list, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the playlist from
     * resources instead. Callers pass either 0 or 86400000 ms, which is one day.
     */
    private void loadPlaylist(long max_age) {
        Intent the_intent = new Intent("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.action.LOAD", null, this, Audio179840_PlaylistManager.class);
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179840_playlist.json");
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        this.startService(the_intent);
    }

    /**
     * Receives the outcome of a track-info fetch and turns it into the staged dialog 2 fields. The
     * fetch task and pending item are cleared first, so a later cancel of the progress dialog
     * finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            // The UI work is posted to the handler created with the activity, so this method may
            // be called from a listener callback on any thread. Without a handler nothing is
            // shown.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio179840.this.removeDialog(3);
                    // The comparison with TrackMetadata.empty() is by reference. Only null or that
                    // exact object falls back to the plain title; any other metadata object, even
                    // one with blank fields, fills the stream summary.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String the_line_separator = System.getProperty("line.separator");
                        // With an item titled Station A and a song title Song B, the dialog title
                        // becomes Station A, a blank line, then Song B. An empty song title leaves
                        // just the item title.
                        if(metadata.getSongTitle().length() > 0) {
                            Audio179840.this.trackInfoTitle = item.title + the_line_separator + the_line_separator + metadata.getSongTitle();
                        }
                        else {
                            Audio179840.this.trackInfoTitle = item.title;
                        }
                        // Builds the stream summary as five lines joined by the platform line
                        // separator: online or offline depending on whether status is non-zero,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate. Each line is formatted through its string resource.
                        Audio179840.this.trackInfoShoutcast = (metadata.status != 0 ? Audio179840.this.getString(R.string.metadata_status_online) : Audio179840.this.getString(R.string.metadata_status_offline)) + the_line_separator + Audio179840.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + the_line_separator + Audio179840.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + the_line_separator + Audio179840.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + the_line_separator + Audio179840.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        Audio179840.this.trackInfoTitle = item.title;
                        Audio179840.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // three sections for stream results. In the shown code only the Audio179840$17
                    // listener fills them.
                    Audio179840.this.trackInfoArtist = "";
                    Audio179840.this.trackInfoAlbum = "";
                    Audio179840.this.trackInfoYear = "";
                    Audio179840.this.trackInfoDescription = item.description;
                    Audio179840.this.trackInfoScrollY = 0;
                    Audio179840.this.showingTrackInfo = true;
                    Audio179840.this.showDialog(2);
                    // The analytics label depends on isNewBadHtml for the item's URI, which
                    // compares it with whatever the last error callback stored.
                    if(Audio179840.this.isNewBadHtml(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A background colour of -1 leaves the controls bar unchanged. The foreground colour always
     * goes on to the private overload, which recolours every control.
     */
    @Override protected final void applyThemeColors(int background_color, int foreground_color) {
        LinearLayout controls;
        if(background_color != -1) {
            this.controlsBackgroundColor = background_color;
            controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(foreground_color);
    }

    /**
     * Returns true only for a non-null URI that differs from the last recorded value. With
     * lastBadHtml null and uri "a" the result is true; with both "a" it is false; a null uri gives
     * false whatever is stored.
     */
    private boolean isNewBadHtml(String uri) {
        boolean value;
        if(uri != null && !uri.equals(this.lastBadHtml)) {
            value = true;
        }
        else {
            value = false;
        }

        return value;
    }

    /**
     * Builds the per-track context menu. Each entry uses the track index as its item id and a
     * group id that onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. An invalid index or a missing playlist leaves the menu empty.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem the_audio_item = this.playlist.getItem(index);
            if(the_audio_item != null) {
                menu.setHeaderTitle(the_audio_item.title);
                // Track info is offered only when the item exists. Otherwise the header falls back
                // to a generic title, but the sound and share entries can still be added.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, checked through hasPhoneService.
            // setTrackAsSound repeats that check before acting.
            if(this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * When the activity returns from the background, expandable playlists are refreshed by the
     * manager's saved status. EXPANDED runs expansion again and SAVED reloads the file with a
     * one-day maximum age. Any other status leaves the current list in place.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus the_status = Audio179840_PlaylistManager.getStatus(this);
            if(the_status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(the_status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Shows the current playlist: the adapter is created on first use and afterwards handed the
     * new list. The method then scrolls to the index that saveListPosition stored under listIndex,
     * or to 0 when nothing was saved.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio179840));
            }
            else {
                PlaylistAdapter the_adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(the_adapter != null) {
                    the_adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences the_preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(the_preferences != null) {
                int the_list_index = the_preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(the_list_index);
                }
            }

            // A pending reload plays track 0 when the service is stopped, or when it is paused on
            // a different playlist. A service that is playing, or paused on the same list, is left
            // alone. The flag is cleared in every case, so this check runs at most once per
            // request.
            if(this.reloadOnResume && this.playlist != null && this.audioService != null) {
                boolean same_playlist = this.playlist.isSameAs(this.audioService.getPlaylist());

                if(this.audioService.isStopped()) {
                    this.playTrack(0);
                }
                else if(this.audioService.isPaused()) {
                    if(!same_playlist) {
                        this.playTrack(0);
                    }
                }

                this.reloadOnResume = false;
            }
        }
    }

    /**
     * Prunes the inflated menu. Share stays as an always-visible action only when shareVisible is
     * set, and refresh stays only when needRefreshAction is set.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater the_inflater = this.getMenuInflater();
        the_inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem the_item = menu.findItem(R.id.share);
            if(the_item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the action bar.
                the_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(the_item != null) {
                    the_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    the_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured here because showRefreshProgress can attach its spinner
        // only after the menu exists. A request made earlier is replayed through refreshRunning.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshRunning) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The return value comes from the base class's createOptionsMenu, called with the same
        // inflater and menu.
        return super.createOptionsMenu(the_inflater, menu);
    }

    /**
     * Releases what onStart acquired. The playlist is saved first unless the manager is already
     * saving. Then the cache task is cancelled, the service is unbound and all three receivers are
     * unregistered. Each field is nulled so that the matching onStart code registers again.
     */
    @Override protected void onStop() {
        super.onStop();
        if(this.playlistExpandable) {
            if(!Audio179840_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both binding flags are reset together so the next onStart issues a fresh bind.
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached title view and seek bar forces setTrackTitle and refreshPlaybackUi
        // to look them up again when the activity restarts.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Wires the controls and the list, restores saved state, then picks the playlist source.
     * Expandable playlists go through the playlist manager service; other playlists are built
     * directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Audio179840_activity_title);
        // The music controls start as a ViewStub. When inflation yields nothing, the stub is
        // hidden so the layout reserves no space for it.
        ViewStub music_controls = (ViewStub)this.findViewById(R.id.music_controls);
        if(music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID as the inflated id leaves the inflated layout's own root id in place
            // instead of replacing it.
            music_controls.setInflatedId(View.NO_ID);
            if(music_controls.inflate() == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev_button = (ImageButton)this.findViewById(R.id.prev);
        if(prev_button != null) {
            prev_button.setOnClickListener(this);
        }

        ImageButton next_button = (ImageButton)this.findViewById(R.id.next);
        if(next_button != null) {
            next_button.setOnClickListener(this);
        }

        ImageButton shuffle_indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle_indicator != null) {
            shuffle_indicator.setOnClickListener(this);
        }

        ImageButton repeat_indicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat_indicator != null) {
            repeat_indicator.setOnClickListener(this);
        }

        // The list and its layout manager are set up before any playlist exists, because
        // refreshList and playTrack read the adapter from recyclerView.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);
        // Becomes true when a track-info fetch was still in progress at the time the state was
        // saved.
        boolean value = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if(this.pendingItem != null) {
                value = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The saved refresh state is restored before the menu exists; onCreateOptionsMenu
            // later uses refreshRunning to show the spinner.
            this.refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.reloadOnResume = false;
        // When the manager is not already loading, expandability is recomputed from the track type
        // and file arrays, overriding any value restored from the bundle.
        if(!Audio179840_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179840_track_types, R.array.Audio179840_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A dialog that was showing, or a fetch that was pending, forces a load with
                // maximum age 0. Otherwise a saved copy up to one day old (86400000 ms) is
                // accepted.
                this.loadPlaylist(this.showingTrackInfo || value ? 0L : 86400000L);
            }
            else {
                // Non-expandable playlists are built synchronously from the file, title,
                // description and type arrays, with the saved shuffle and repeat modes and this
                // activity's class name. They are shown at once.
                Playlist.PlaylistExpander the_expander = new Playlist.PlaylistExpander(this);
                the_expander.path = "Audio179840/playlist_555919_531164_179840";
                the_expander = the_expander.fromResources(this, R.array.Audio179840_track_files, R.array.Audio179840_track_titles, R.array.Audio179840_track_descriptions, R.array.Audio179840_track_types);
                the_expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                the_expander.shuffleMode = this.getSavedShuffleMode();
                the_expander.repeatMode = this.getSavedRepeatMode();
                the_expander.activityClassName = this.getClass().getName();
                this.playlist = the_expander.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is already loading, a fresh start recomputes the flags, but after
            // recreation the restored values are kept. A running expansion gets its spinner back,
            // and the result arrives through PlaylistManagerReceiver.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179840_track_types, R.array.Audio179840_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio179840_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation; the field stays -1 when no default display is
        // returned.
        Display the_display = ((WindowManager) (this.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if(the_display != null) {
            this.rotation = the_display.getRotation();
        }

        // Passing -1 makes the colours come from the toolbar theme instead of an explicit activity
        // colour.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info and clears showingTrackInfo on OK
     * or cancel. Dialog 3 is an indeterminate progress dialog whose cancellation stops the fetch.
     * The platform calls this once per id until removeDialog, and calls onPrepareDialog before
     * each showing.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog the_dialog;
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                the_dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio179840.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio179840.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog the_progress_dialog = new ProgressDialog(this);
                the_dialog = the_progress_dialog;
                the_progress_dialog.setMessage(this.getString(R.string.getting_track_info));
                the_progress_dialog.setIndeterminate(true);
                the_progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch task exists. cancel(true) lets the
                        // running task be interrupted, and removeDialog discards the dialog so the
                        // next showDialog(3) creates a fresh one.
                        if(Audio179840.this.trackInfoTask != null) {
                            Audio179840.this.trackInfoTask.cancel(true);
                            Audio179840.this.trackInfoTask = null;
                            Audio179840.this.pendingItem = null;
                            Audio179840.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                the_dialog = super.onCreateDialog(id);
                break;
            }
        }

        return the_dialog;
    }

    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether ads show is decided by the shared helper, which is asked with the value none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return Audio179840.adHelper.isEnabled(((MivorioActivity)this), "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is not put into the intent; the manager receives it through the static
     * setPlaylist, so that call must come before startService. PlaylistManagerReceiver ignores the
     * PLAYLIST_SAVED broadcast that follows.
     */
    private void savePlaylist() {
        Intent the_intent = new Intent("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.action.SAVE", null, this, Audio179840_PlaylistManager.class);
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179840_playlist.json");
        Audio179840_PlaylistManager.setPlaylist(this.playlist);
        this.startService(the_intent);
    }

    /**
     * Stores the scroll position, the player state name and the current track index in this
     * activity's private preferences. refreshList reads listIndex back; commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int the_list_index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that case is stored as 0.
            if(the_list_index == -1) {
                the_list_index = 0;
            }

            SharedPreferences the_preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(the_preferences != null) {
                SharedPreferences.Editor the_editor = the_preferences.edit();
                if(the_editor != null) {
                    the_editor.putInt("listIndex", the_list_index);
                    if(this.playlist != null) {
                        the_editor.putString("playerState", this.playlist.playerState.name());
                        the_editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    the_editor.commit();
                }
            }
        }
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * seek bar is disabled when no service is bound or when the service plays another playlist.
     * Once the service is prepared, the bar's maximum becomes getDuration's value, and the
     * position and total time are shown as formatted text.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null) {
                this.seekBar.setEnabled(false);
            }
            else {
                boolean has_same_track = this.isPlayingThisPlaylist();
                if(!has_same_track) {
                    this.seekBar.setEnabled(false);
                }
                else {
                    this.seekBar.setEnabled(true);
                    // An unprepared service leaves the seek bar at 0, but the bar stays enabled
                    // and still gets the listener below.
                    if(this.audioService.isPrepared()) {
                        this.seekBar.setMax(this.audioService.getDuration());
                        // The title is filled from the service only when the cached title view is
                        // null, which happens after onStop and after playTrack clears it.
                        if(this.trackTitleView == null) {
                            this.setTrackTitle(this.audioService.getNowPlayingText());
                        }

                        // A position of -1 means none is known, so the bar and label reset to 0
                        // and 0:00. getDuration is treated the same way for the total time.
                        int the_new_position = this.audioService.getPosition();
                        if(the_new_position != -1) {
                            this.seekBar.setProgress(the_new_position);
                            this.setCurrentTime(TimeFormatter.format(the_new_position));
                        }
                        else {
                            this.seekBar.setProgress(0);
                            this.setCurrentTime("0:00");
                        }

                        the_new_position = this.audioService.getDuration();
                        if(the_new_position != -1) {
                            this.setTotalTime(TimeFormatter.format(the_new_position));
                        }
                        else {
                            this.setTotalTime("0:00");
                        }

                        // While playing, progressUpdater is posted to run after one second, and
                        // from then on it reposts itself.
                        if(this.audioService.isPlaying()) {
                            this.seekBar.postDelayed(this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        this.seekBar.setProgress(0);
                    }

                    // Each call installs a new listener, replacing the previous one.
                    this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean from_user) {
                            // setProgress calls from progressUpdater and from the broadcast
                            // receiver also reach this callback. Only user drags seek the service,
                            // and only while it plays this playlist; the label follows the drag
                            // either way.
                            if(from_user) {
                                if(Audio179840.this.audioService != null) {
                                    if(Audio179840.this.isPlayingThisPlaylist()) {
                                        Audio179840.this.audioService.seekTo(progress);
                                    }

                                    Audio179840.this.setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {
                        }
                    });
                    this.updatePlayPauseButtons(this.audioService.isPlaying());
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once a second. It stops rescheduling itself once the
     * service is not playing, and it returns at once when onStop has nulled seekBar or when there
     * is no service reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio179840.this.audioService == null) {
                return;
            }

            if(Audio179840.this.seekBar == null) {
                return;
            }

            int the_position = Audio179840.this.audioService.getPosition();
            // A position of -1 is passed to setProgress, which clamps it to the bar's minimum, and
            // the label shows 0:00.
            if(the_position == -1) {
                Audio179840.this.seekBar.setProgress(the_position);
                Audio179840.this.setCurrentTime("0:00");
            }
            else {
                Audio179840.this.seekBar.setProgress(the_position);
                Audio179840.this.setCurrentTime(TimeFormatter.format(the_position));
            }

            if(Audio179840.this.audioService.isPlaying()) {
                Audio179840.this.seekBar.postDelayed(this, 1000L);
            }
        }
    };

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * pendingTrackIndex and pendingPermissionType hold the context-menu request while a permission
     * or settings dialog is open; -1 means none. They are cleared on denial, on cancel and after
     * the request completes.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionType = -1;
    private PlaylistLoader pendingLoader;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * statusText is recorded before the view lookup, so the text is kept for saving even when the
     * title view is not in the layout.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. Enum valueOf
     * never returns null and throws IllegalArgumentException for an unknown stored name, so the
     * fallback chain below runs only when the preferences object itself is null. A stored
     * ONE_TRACK gives ONE_TRACK; nothing stored gives OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences the_preferences = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if(the_preferences != null) {
            value = Playlist.RepeatMode.valueOf(the_preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(value == null) {
            if(this.playlist != null) {
                value = this.playlist.repeatMode;
            }
            else if(this.audioService != null) {
                value = this.audioService.getRepeatMode();
            }
            else {
                value = Playlist.RepeatMode.OFF;
            }
        }

        return value;
    }

    /**
     * Works like getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences the_preferences = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if(the_preferences != null) {
            value = Playlist.ShuffleMode.valueOf(the_preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(value == null) {
            if(this.playlist != null) {
                value = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                value = this.audioService.getShuffleMode();
            }
            else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * Binds to the service once, registers the three broadcast receivers, then refreshes the
     * controls. If the connection has not completed yet, refreshPlaybackUi disables the seek bar
     * until onServiceConnected calls it again.
     */
    @Override protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent the_intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            the_intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(the_intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop nulls all three fields,
        // so a start after a stop registers each receiver once.
        if(this.audioReceiver == null) {
            IntentFilter the_filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            the_filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            the_filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            the_filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            the_filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            // Adding the DEFAULT category lets the filter match broadcasts that carry that
            // category; an intent is delivered only if all of its categories are in the filter.
            the_filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerAppReceiver(this.audioReceiver, the_filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter the_filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            the_filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            the_filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerAppReceiver(this.ringtoneReceiver, the_filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter the_filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            the_filter.addAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            the_filter.addAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            the_filter.addAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            the_filter.addAction("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.ERROR");
            the_filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerAppReceiver(this.playlistReceiver, the_filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * SEQUENTIAL and any unlisted mode restore the shuffle drawable tinted inactive. SHUFFLE only
     * switches the tint to the active colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlist_mode) {
        ImageButton shuffle_indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle_indicator != null) {
            switch(playlist_mode) {
                case SEQUENTIAL: {
                    shuffle_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle_indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, updates the
     * indicator, saves the mode under PLAYLIST_MODE and optionally shows a toast. Choosing SHUFFLE
     * shuffles the activity's list; choosing SEQUENTIAL only changes the mode field and leaves any
     * reordering to Playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String toast_message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffle_mode;
            if(shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audio_service_playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(audio_service_playlist != null) {
            audio_service_playlist.shuffleMode = shuffle_mode;
            // The service's list is shuffled only when there is no activity list or when
            // hasSameOrder reports a different order from the activity's freshly shuffled list.
            if(shuffle_mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audio_service_playlist.hasSameOrder(this.playlist))) {
                audio_service_playlist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffle_mode);
        SharedPreferences the_preferences = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if(the_preferences != null) {
            SharedPreferences.Editor the_editor = the_preferences.edit();
            if(the_editor != null) {
                the_editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                the_editor.commit();
            }
        }

        if(toast_message != null && toast_message.length() > 0) {
            this.showToast(toast_message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat_indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat_indicator != null) {
            switch(mode) {
                case OFF: {
                    repeat_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter keeps only the last filter set, so the next call with
                    // activeColor replaces this primary-colour filter.
                    repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat_indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat_indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode rather than through its
     * playlist. The activity's playlist, the indicator and the REPEAT_MODE preference are updated
     * after it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toast_message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeat_mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeat_mode;
        }

        this.updateRepeatIndicator(repeat_mode);
        SharedPreferences the_preferences = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if(the_preferences != null) {
            SharedPreferences.Editor the_editor = the_preferences.edit();
            if(the_editor != null) {
                the_editor.putString("REPEAT_MODE", repeat_mode.name());
                the_editor.commit();
            }
        }

        if(toast_message != null && toast_message.length() > 0) {
            this.showToast(toast_message);
        }
    }

    /**
     * Starts SetRingtoneService for a track once every precondition holds: external storage is
     * mounted, a playlist exists, the item is valid and not a live stream, and type 1 also needs a
     * phone radio. Each failed check shows a long toast instead. sound_type is 1, 2 or 4;
     * soundTypeName throws for other values when the storage or live-stream message is built.
     */
    private void setTrackAsSound(int track_index, int sound_type) {
        String st = android.os.Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(st)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(sound_type)), Toast.LENGTH_LONG).show();
        }
        else if(this.playlist != null) {
            AudioItem ai = this.playlist.isValidIndex(track_index) ? this.playlist.getItem(track_index) : null;
            if(ai != null) {
                if(ai.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(sound_type)), Toast.LENGTH_LONG).show();
                }
                else if(!this.hasPhoneService() && sound_type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The service receives the item, the playlist folder and the sound type. Its
                    // result comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", sound_type);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including context-menu group 3, throws IllegalArgumentException, which is why
     * callers translate group 3 into type 4.
     */
    private String soundTypeName(int sound_type) {
        String value;
        switch(sound_type) {
            case 1: {
                value = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                value = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                value = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + sound_type);
            }
        }

        return value;
    }

    /**
     * Saving the list position on every pause keeps the stored position current even if the
     * activity is stopped or destroyed next.
     */
    @Override protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll position is read from its
     * ScrollView only while the dialog is showing; otherwise TrackInfoScrollY is absent and
     * onCreate defaults it to 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View the_scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if(the_scrollview != null) {
                this.trackInfoScrollY = the_scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Marks a configuration-change recreation in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An argument of -1 takes the active colour from the text colour of the toolbar theme; any
     * other value is used directly. ThemeUtils.getInactiveColor derives the inactive colour from
     * the active one, or it equals the active one when the theme attribute is missing. The locals
     * below share the fields' names but leave the fields unchanged.
     */
    private void applyThemeColors(int activity_color) {
        if(activity_color == -1) {
            int the_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(the_id != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, the_id));
            }
        }
        else {
            this.activeColor = activity_color;
        }

        this.inactiveColor = this.activeColor;
        int the_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(the_theme_id != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, the_theme_id), this.activeColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active colour for the modes that are on.
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Most of the playback UI depends on this check: it is false without a service or a playlist,
     * and otherwise tells whether the service's playlist holds the same tracks as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService == null ? false : this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds the share text for an item. Non-empty album, artist and year go in parentheses in
     * that order, separated by commas, and a remote item gets its URI appended. Title Song with
     * album A and artist B gives Song (A, B); with only year 1999 it gives Song (1999). An
     * untitled item uses its URI or an empty string, a null item an empty string, and every result
     * is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String formatted_text;
        if(item == null) {
            formatted_text = "";
        }
        else {
            formatted_text = item.title;
            if(formatted_text != null && formatted_text.length() > 0) {
                boolean has_album = false;
                boolean has_artist = false;
                boolean has_year = false;
                String the_album = item.album;
                String the_artist = item.artist;
                String the_year = item.year;
                if(the_album != null && the_album.length() > 0) {
                    has_album = true;
                }

                if(the_artist != null && the_artist.length() > 0) {
                    has_artist = true;
                }

                if(the_year != null && the_year.length() > 0) {
                    has_year = true;
                }

                if(has_album || has_artist || has_year) {
                    formatted_text += " (";
                    if(has_album) {
                        formatted_text += the_album;
                        if(has_artist) {
                            formatted_text += ", " + the_artist;
                        }

                        if(has_year) {
                            formatted_text += ", " + the_year;
                        }
                    }
                    else if(has_artist) {
                        formatted_text += the_artist;
                        if(has_year) {
                            formatted_text += ", " + the_year;
                        }
                    }
                    else if(has_year) {
                        formatted_text = formatted_text + the_year;
                    }

                    formatted_text += ")";
                }

                // The URI is appended only on the titled path; an untitled item already uses its
                // URI as the whole text.
                if(item.isRemote()) {
                    if(formatted_text.length() > 0) {
                        formatted_text += " ";
                    }
                    formatted_text += item.uri;
                }
            }
            else {
                String the_uri = item.uri;
                formatted_text = the_uri != null && the_uri.length() > 0 ? item.uri : "";
            }
        }

        return this.getString(R.string.listening_to, formatted_text);
    }

    // Hands a freshly loaded playlist to the service, keeping the current track position when it is the same list.
    private void syncServicePlaylist(Playlist new_playlist) {
        if(this.audioService != null && new_playlist != null) {
            Playlist audio_service_playlist = this.audioService.getPlaylist();
            if(audio_service_playlist != null) {
                // Playlist.prepare() is a static call made before the lists are compared.
                Playlist.prepare();

                // When PlaylistManagerReceiver calls this, this.playlist has already been replaced
                // by new_playlist, so both checks here compare the service's list with the loaded
                // one. The early return leaves the service alone when its list holds different
                // tracks.
                if(!audio_service_playlist.matches(this.playlist)) {
                    if(!audio_service_playlist.isSameAs(new_playlist)) {
                        return;
                    }

                    // The service's index is kept if its item is still the one being played.
                    // Otherwise the new list is searched for the current item, first by item and
                    // then by URI. For example, if the service's index 3 points at a different
                    // item and the current item is found at 5, the new list's current index
                    // becomes 5. If neither search finds it, -1 fails isValidIndex and the loaded
                    // index stays.
                    int the_new_index = audio_service_playlist.getCurrentIndex();
                    if(the_new_index == -1 || !AudioItem.areSame(audio_service_playlist.getItem(the_new_index), this.audioService.getCurrentItem())) {
                        AudioItem current_audio_item = this.audioService.getCurrentItem();
                        if(current_audio_item != null) {
                            the_new_index = new_playlist.indexOf(current_audio_item);
                            if(the_new_index == -1) {
                                the_new_index = new_playlist.indexOfUri(current_audio_item.uri);
                            }
                        }
                        else {
                            the_new_index = -1;
                        }
                    }

                    if(new_playlist.isValidIndex(the_new_index)) {
                        new_playlist.setCurrentIndex(the_new_index);
                    }
                }

                // The player state is copied so that the new list reports the service's actual
                // state. With no service playlist at all, the new list is installed without any
                // index mapping.
                new_playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(new_playlist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the returned playlist
     * with the saved modes and push it to the service. NOT_LOADED falls back to expansion, ERROR
     * only ends the spinner after a failed expansion, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean was_playing = true;
                // && binds tighter than ||, so was_playing becomes false when there is no service,
                // or when the service has a playlist with different tracks. A service with no
                // playlist counts as playing this one.
                if(Audio179840.this.audioService == null || Audio179840.this.audioService.getPlaylist() != null && !Audio179840.this.audioService.getPlaylist().isSameAs(Audio179840.this.playlist)) {
                    was_playing = false;
                }

                Playlist.RepeatMode repeat_mode = Audio179840.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio179840.this.getSavedShuffleMode();
                Playlist loaded_playlist = Audio179840_PlaylistManager.getPlaylist();
                if(loaded_playlist != null) {
                    // The saved modes override whatever the loaded file held.
                    Audio179840.this.playlist = loaded_playlist;
                    Audio179840.this.playlist.repeatMode = repeat_mode;
                    Audio179840.this.playlist.shuffleMode = shuffle_mode;
                    Audio179840.this.syncServicePlaylist(Audio179840.this.playlist);
                    Audio179840.this.refreshList();
                    Audio179840.this.updateShuffleIndicator(Audio179840.this.getSavedShuffleMode());
                    Audio179840.this.updateRepeatIndicator(Audio179840.this.getSavedRepeatMode());
                    // A loaded list is written back at once. Expanded lists are not saved in this
                    // receiver, because expandPlaylist already asks the manager to save after
                    // expanding.
                    Audio179840.this.savePlaylist();
                    // was_playing is true only when a service exists, so these calls always have a
                    // service to act on.
                    if(was_playing) {
                        Audio179840.this.audioService.setPlaylist(Audio179840.this.playlist);
                        Audio179840.this.audioService.retryCount = 0;
                    }

                    Audio179840.this.refreshPlaybackUi();
                    if(Audio179840.this.audioService != null && Audio179840.this.isPlayingThisPlaylist()) {
                        if(Audio179840.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(Audio179840.this.blinker != null) {
                                Audio179840.this.blinker.stop();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio179840.this.expandPlaylist();
            }
            else if("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean was_playing = true;
                if(Audio179840.this.audioService == null || Audio179840.this.audioService.getPlaylist() != null && !Audio179840.this.audioService.getPlaylist().isSameAs(Audio179840.this.playlist)) {
                    was_playing = false;
                }

                Playlist.RepeatMode repeat_mode = Audio179840.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio179840.this.getSavedShuffleMode();
                Playlist loaded_playlist = Audio179840_PlaylistManager.getPlaylist();
                if(loaded_playlist != null) {
                    Audio179840.this.playlist = loaded_playlist;
                    Audio179840.this.playlist.repeatMode = repeat_mode;
                    Audio179840.this.playlist.shuffleMode = shuffle_mode;
                    Audio179840.this.syncServicePlaylist(Audio179840.this.playlist);
                    Audio179840.this.refreshList();
                    Audio179840.this.updateShuffleIndicator(Audio179840.this.getSavedShuffleMode());
                    Audio179840.this.updateRepeatIndicator(Audio179840.this.getSavedRepeatMode());
                    if(was_playing) {
                        Audio179840.this.audioService.setPlaylist(Audio179840.this.playlist);
                        Audio179840.this.audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager returns no playlist.
                Audio179840.this.hideRefreshProgress();
            }
            else if(!"com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name in the STATUS extra, and only
                // ERROR_EXPANDING hides the spinner. valueOf throws IllegalArgumentException for a
                // name that is not in the enum.
                String the_playlist_status = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if(the_playlist_status != null) {
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(the_playlist_status);
                    switch(playlist_status) {
                        case ERROR_EXPANDING: {
                            Audio179840.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Selects a track and asks the service to play it. The index is set on the activity's playlist
     * in every case. Playback starts only when the adapter returns an item for the index and a
     * service reference exists.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter the_adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = the_adapter != null ? (AudioItem)the_adapter.getItem(index) : null;
        if(item != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                // The play action name comes from the service itself, and the track index travels
                // as an extra.
                Intent the_intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                the_intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
                this.startService(the_intent);
                // Clearing the cached title view makes refreshPlaybackUi fill the title from the
                // service's now-playing text.
                this.trackTitleView = null;
                if(!this.serviceBound) {
                    this.bindRequested = true;
                    // When the activity is not yet bound, the same play intent is used to bind,
                    // and onServiceConnected then refreshes the UI.
                    this.bindService(the_intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    this.refreshPlaybackUi();
                }
            }

        }
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. The manager first receives a
     * new playlist from the expander through its static setter. The intent then passes the
     * resource array ids and the file name, with SAVE_AFTER_EXPANDING so the result is stored. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent the_intent = new Intent("com.mivorio.dev531164.app555919.Audio179840.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio179840_PlaylistManager.class);
        Playlist.PlaylistExpander the_expander = new Playlist.PlaylistExpander(this);
        the_expander.path = "Audio179840/playlist_555919_531164_179840";
        the_expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        the_expander.shuffleMode = this.getSavedShuffleMode();
        the_expander.repeatMode = this.getSavedRepeatMode();
        the_expander.activityClassName = this.getClass().getName();
        Audio179840_PlaylistManager.setPlaylist(the_expander.build());
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179840_track_files);
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179840_track_titles);
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179840_track_descriptions);
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179840_track_types);
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179840_playlist.json");
        the_intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(the_intent);
        this.showRefreshProgress();
    }

    /**
     * Dispatches context menu choices. The item id is the track index set in
     * onCreateItemContextMenu, and the group id selects the action. An id of -1 and any unknown
     * group go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int the_track_index = item.getItemId();
        switch(the_track_index) {
            case -1: {
                result = super.onContextItemSelected(item);
                break;
            }
            default: {
                switch(item.getGroupId()) {
                    case 1: {
                        if(this.ringtoneAllowed) {
                            // Setting a sound needs write-settings access and then storage
                            // permission. With write access the storage check runs at once;
                            // without it the user is sent to the system settings, and
                            // onActivityResult resumes the sequence. Groups 2 and 3 repeat this
                            // pattern.
                            if(this.canWriteSettings()) {
                                this.ensureStoragePermission(1, the_track_index);
                                break;
                            }
                            this.requestWriteSettingsPermission(1, the_track_index);
                        }

                        break;
                    }
                    case 2: {
                        if(this.notificationAllowed) {
                            if(this.canWriteSettings()) {
                                this.ensureStoragePermission(2, the_track_index);
                                break;
                            }
                            this.requestWriteSettingsPermission(2, the_track_index);
                        }

                        break;
                    }
                    case 3: {
                        if(this.alarmAllowed) {
                            if(this.canWriteSettings()) {
                                this.ensureStoragePermission(3, the_track_index);
                                break;
                            }
                            this.requestWriteSettingsPermission(3, the_track_index);
                        }

                        break;
                    }
                    case 4: {
                        // Shares text built by buildNowPlayingText, with the app name as the
                        // fallback for an empty result. A missing playlist or item shows an error
                        // toast, and nothing is shared.
                        if(this.shareAllowed) {
                            Intent the_intent = null;
                            if(this.playlist != null) {
                                AudioItem item_at_index = this.playlist.getItem(the_track_index);
                                if(item_at_index != null) {
                                    String the_text = this.buildNowPlayingText(item_at_index);
                                    if(the_text.length() == 0) {
                                        the_text = this.getString(R.string.listening_to, AdsConfig.getAppName(this, this.appNameId));
                                    }

                                    the_intent = new Intent("android.intent.action.SEND");
                                    the_intent.setType("text/plain");
                                    the_intent.putExtra("android.intent.extra.TEXT", the_text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(the_intent != null) {
                                this.startActivity(the_intent);
                            }
                        }

                        break;
                    }
                    case 6: {
                        // Track info only records the item and shows progress dialog 3.
                        // onPrepareDialog then starts the fetch that fills dialog 2.
                        if(this.playlist != null) {
                            AudioItem the_item_at_index = this.playlist.getItem(the_track_index);
                            if(the_item_at_index != null) {
                                the_item_at_index.type.isLiveStream();
                                this.pendingItem = the_item_at_index;
                                this.showDialog(3);
                            }
                        }

                        break;
                    }
                    case 11: {
                        // Only downloadable items that are not live streams are downloaded. The
                        // connected cache service is called directly when available; otherwise a
                        // DOWNLOAD intent with the same URI and AUTOPLAY true starts the service.
                        // Group 12 below repeats this with autoplay off.
                        if(this.playlist != null) {
                            AudioItem the_item_at_index = this.playlist.getItem(the_track_index);
                            if(the_item_at_index != null && the_item_at_index.isDownloadable() && !the_item_at_index.type.isLiveStream()) {
                                if(this.cacheService != null) {
                                    this.cacheService.download(the_item_at_index.uri, false, true);
                                }
                                else {
                                    Intent download_intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    download_intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", the_item_at_index.uri);
                                    download_intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                    this.startService(download_intent);
                                }

                                Analytics.logEvent("Audio", "Play", "Audio179840");
                            }
                        }

                        break;
                    }
                    case 12: {
                        if(this.playlist != null) {
                            AudioItem the_item_at_index = this.playlist.getItem(the_track_index);
                            if(the_item_at_index != null && the_item_at_index.isDownloadable() && !the_item_at_index.type.isLiveStream()) {
                                if(this.cacheService != null) {
                                    this.cacheService.download(the_item_at_index.uri, false, false);
                                    break;
                                }

                                Intent download_intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", the_item_at_index.uri);
                                download_intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                this.startService(download_intent);
                            }
                        }

                        break;
                    }
                    // Cancelling a download needs a connected cache service; without one, nothing
                    // happens.
                    case 13:
                        if(this.playlist != null && this.cacheService != null) {
                            AudioItem item_at_index = this.playlist.getItem(the_track_index);
                            if(item_at_index != null) {
                                this.cacheService.cancelDownload(item_at_index.uri);
                            }
                        }

                        break;
                    // Groups 14 and 15 both play the track and log the same event.
                    case 14: {
                        this.playTrack(the_track_index);
                        Analytics.logEvent("Audio", "Play", "Audio179840");
                        break;
                    }
                    case 15: {
                        this.playTrack(the_track_index);
                        Analytics.logEvent("Audio", "Play", "Audio179840");
                        break;
                    }
                    // Pause, and stop in group 17, act only on the track that is current in the
                    // service's playlist; on any other row they do nothing.
                    case 16: {
                        if(this.audioService != null && this.playlist != null) {
                            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(the_track_index)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                        }

                        break;
                    }
                    case 17: {
                        if(this.audioService != null && this.playlist != null) {
                            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(the_track_index)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                        }

                        break;
                    }
                    case 18: {
                        // For the current track, the service seeks to 0 and the cached progress is
                        // reset. For any other track only the cached progress is reset. The list
                        // is redrawn whenever one of these resets happened.
                        if(this.audioService != null && this.playlist != null) {
                            boolean is_needs_refresh = false;
                            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(the_track_index)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                is_needs_refresh = true;
                                if(this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUri(the_track_index), 0);
                                }
                            }
                            else if(this.cacheService != null) {
                                is_needs_refresh = true;
                                this.cacheService.setItemProgress(this.playlist.getUri(the_track_index), 0);
                            }

                            if(is_needs_refresh) {
                                RecyclerView.Adapter the_adapter = this.recyclerView.getAdapter();
                                if(the_adapter != null) {
                                    the_adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }
                    case 19: {
                        // Deletion goes to the connected cache service when available, otherwise
                        // through a DELETE intent that names the same URI.
                        if(this.playlist != null) {
                            AudioItem item_at_index = this.playlist.getItem(the_track_index);
                            if(item_at_index != null) {
                                if(this.cacheService != null) {
                                    this.cacheService.deleteItem(item_at_index.uri);
                                }
                                else {
                                    Intent the_intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    the_intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item_at_index.uri);
                                    this.startService(the_intent);
                                }
                            }
                        }

                        break;
                    }
                    default: {
                        result = super.onContextItemSelected(item);
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes such as -1 are ignored; any other index plays that track.
        if(index >= 0) {
            this.playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio179840");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop send the service the matching action.
     * Previous and next use the service when it plays this playlist and otherwise only move the
     * list's current index. The indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int the_resource_id = v.getId();
            if(the_resource_id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent the_intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play installs the activity's list in the service, then starts from the
                    // playlist's current index, or from 0 when there is no playlist.
                    the_intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    the_intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    this.startService(the_intent);
                    Analytics.logEvent("Audio", "Play", "Audio179840");
                }
            }
            else if(the_resource_id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(the_resource_id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(the_resource_id == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null) {
                    // When the service is not on this playlist, previous and next only move the
                    // highlighted current item and redraw the rows; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter the_adapter = this.recyclerView.getAdapter();
                    if(the_adapter != null) {
                        the_adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(the_resource_id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter the_adapter = this.recyclerView.getAdapter();
                    if(the_adapter != null) {
                        the_adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(the_resource_id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE, and any other saved mode becomes SEQUENTIAL.
                Playlist.ShuffleMode playlist_mode = this.getSavedShuffleMode();
                if(playlist_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(the_resource_id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast that
                // names each new mode.
                Playlist.RepeatMode repeat_mode = this.getSavedRepeatMode();
                switch(repeat_mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the options menu. Cases that set result to true stop here. The shuffle cases leave
     * it false, so the base class is also offered those items, and the repeat cases do the same
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.share: {
                String the_track_title = "";
                // With a prepared service, the share text wraps its now-playing text in the
                // listening_to string unless that text is empty or equals no_track, then appends
                // the URI of a remote current item. For example, now-playing Song with a remote
                // stream gives the listening_to text for Song, a space and the stream URI.
                // Otherwise the playlist's current item is described, and the app name is the last
                // fallback.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String the_now_playing_text = this.audioService.getNowPlayingText();
                    if(the_now_playing_text != null && the_now_playing_text.length() > 0 && !the_now_playing_text.equals(this.getString(R.string.no_track))) {
                        the_track_title = this.getString(R.string.listening_to, the_now_playing_text);
                    }

                    AudioItem the_stream = this.audioService.getCurrentItem();
                    if(the_stream != null && the_stream.isRemote()) {
                        if(the_track_title.length() > 0) {
                            the_track_title += " ";
                        }

                        the_track_title = the_track_title + the_stream.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    the_track_title = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(the_track_title.length() == 0) {
                    the_track_title = this.getString(R.string.listening_to, AdsConfig.getAppName(this, this.appNameId));
                }

                Intent sharing_intent = new Intent("android.intent.action.SEND");
                sharing_intent.setType("text/plain");
                sharing_intent.putExtra("android.intent.extra.TEXT", the_track_title);
                this.startActivity(sharing_intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                result = true;
                break;
            }
            case R.id.goto_current_track: {
                // This case only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            }
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179840");
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the indeterminate spinner on the refresh action. Before the menu exists it only sets
     * refreshRunning, which onCreateOptionsMenu replays and onSaveInstanceState preserves.
     */
    private void showRefreshProgress() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.refreshRunning = false;
        }
        else {
            this.refreshRunning = true;
        }
    }

    /**
     * Removes the spinner when the refresh item exists. The flag is cleared either way, so a later
     * menu creation does not show the spinner.
     */
    private void hideRefreshProgress() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View)null);
        }

        this.refreshRunning = false;
    }

    /**
     * Each time the menu is about to show, checks the submenu entries that match the saved shuffle
     * and repeat modes, so changes made through the indicator buttons appear here too.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem the_item = menu.findItem(R.id.shuffle_mode);
        if(the_item != null) {
            SubMenu the_shuffle_menu = the_item.getSubMenu();
            if(the_shuffle_menu != null) {
                the_item = the_shuffle_menu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(the_item != null) {
                    the_item.setChecked(true);
                }
            }
        }

        the_item = menu.findItem(R.id.repeat_mode);
        if(the_item != null) {
            SubMenu the_repeat_menu = the_item.getSubMenu();
            if(the_repeat_menu != null) {
                Playlist.RepeatMode repeat_mode = this.getSavedRepeatMode();
                int the_id;
                switch(repeat_mode) {
                    case OFF: {
                        the_id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        the_id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        the_id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        the_id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeat_item = the_repeat_menu.findItem(the_id);
                if(repeat_item != null) {
                    repeat_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the permission type chosen from the context menu. The track comes from
     * pendingTrackIndex because the result carries no index. An empty result array, or a first
     * result that is not granted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // Request codes 1 to 3 are the permission types. An empty result means the request
                // was interrupted, and a first result other than PERMISSION_GRANTED means it
                // was denied.
                if(grantResults.length <= 0) {
                    break;
                }

                if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                this.setTrackAsSound(this.pendingTrackIndex, 1);
                break;
            }
            case 2: {
                if(grantResults.length <= 0) {
                    break;
                }

                if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                this.setTrackAsSound(this.pendingTrackIndex, 2);
                break;
            }
            case 3: {
                if(grantResults.length <= 0) {
                    break;
                }

                if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                // Request type 3 maps to sound type 4, the alarm sound.
                this.setTrackAsSound(this.pendingTrackIndex, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, including codes passed on to the base
        // class.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks storage permission before setting a sound, storing the pending pair first so the
     * permission result can find the track. If the permission is already granted, type 1, 2 or 3
     * is applied at once, with 3 becoming sound type 4, and the pair is cleared. Otherwise the
     * permission is requested, after an explanation dialog when the platform asks for one.
     */
    private void ensureStoragePermission(int need_type, int track_index) {
        this.pendingPermissionType = need_type;
        this.pendingTrackIndex = track_index;
        int the_permission_check = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // checkSelfPermission returns PackageManager.PERMISSION_GRANTED, which is 0, when the
        // permission is held.
        if(the_permission_check != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any dismissal other than "yes" clears the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio179840.this.pendingPermissionType = -1;
                                Audio179840.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored permission type, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio179840.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio179840.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio179840.this.pendingPermissionType = -1;
                                Audio179840.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio179840.this.pendingPermissionType = -1;
                        Audio179840.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, need_type);
            }
        }
        else {
            switch(need_type) {
                case 1: {
                    this.setTrackAsSound(track_index, 1);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(track_index, 2);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(track_index, 4);
                    break;
                }
                default: {
                    break;
                }
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user for write-settings access, which can be granted only from the system settings
     * screen. OK opens MANAGE_WRITE_SETTINGS for this app's package with request code 50, and
     * Cancel or dismissal clears the pending pair. The pair is kept during the settings visit so
     * that onActivityResult can use it.
     */
    private void requestWriteSettingsPermission(int setting_type, int track_index) {
        this.pendingPermissionType = setting_type;
        this.pendingTrackIndex = track_index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio179840.this.pendingPermissionType = -1;
                        Audio179840.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent the_intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        the_intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        Audio179840.this.startActivityForResult(the_intent, 50);
                        break;
                    }
                    default: {
                        Audio179840.this.pendingPermissionType = -1;
                        Audio179840.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio179840.this.pendingPermissionType = -1;
                Audio179840.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click_listener, DialogInterface.OnCancelListener cancel_listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click_listener).setNegativeButton(android.R.string.cancel, click_listener).setOnCancelListener(cancel_listener).create().show();
    }

    /**
     * Request code 50 marks the return from the write-settings screen. The result code is not
     * consulted; instead canWriteSettings is checked again. The storage step runs only when a
     * pending type and track are still recorded, and without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API level 23 an app needs no runtime grant to change system settings, and
     * Settings.System.canWrite exists only from that level on.
     */
    private boolean canWriteSettings() {
        boolean value;
        if(Build.VERSION.SDK_INT < 23) {
            value = true;
        }
        else {
            value = Settings.System.canWrite(this);
        }

        return value;
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; any other phone type
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager the_manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        boolean value;
        if(the_manager != null) {
            switch(the_manager.getPhoneType()) {
                // A missing manager is treated as having a phone.
                case TelephonyManager.PHONE_TYPE_NONE: {
                    value = false;
                    break;
                }
                default: {
                    value = true;
                    break;
                }
            }
        }
        else {
            value = true;
        }

        return value;
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // One toast is reused, so quick successive messages replace each other instead of
            // queueing.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    private Toast toast = null;
    /**
     * Prepares the two managed dialogs before each showing. Dialog 3 starts the fetch for
     * pendingItem, choosing a metadata fetch for live streams, an asset read for bundled files and
     * a stream read otherwise. Dialog 2 copies the staged fields into its views, and other ids get
     * only the base class's preparation.
     */
    @Override protected void onPrepareDialog(int dialog_id, Dialog the_dialog) {
        super.onPrepareDialog(dialog_id, the_dialog);
        if(dialog_id != 2) {
            if(dialog_id == 3) {
                final AudioItem the_audio_item = this.pendingItem;
                if(the_audio_item != null) {
                    // A live stream is fetched only when its URI differs from the last recorded
                    // value. Otherwise empty metadata is shown at once, without a network request.
                    if(the_audio_item.type.isLiveStream()) {
                        if(this.isNewBadHtml(the_audio_item.uri)) {
                            this.pendingItem = the_audio_item;
                            TrackInfoListener the_listener = new TrackInfoListener() {
                                public void onStarted() {
                                }

                                public void onTrackInfo(TrackMetadata metadata) {
                                    Audio179840.this.showTrackInfo(the_audio_item, metadata);
                                }

                                // An invalid response stores the raw text in lastBadHtml and shows
                                // the item with empty metadata. The listener returns false to its
                                // caller.
                                public boolean onInvalidJson(String status_error, String description, String original) {
                                    Audio179840.this.lastBadHtml = original;
                                    Audio179840.this.showTrackInfo(the_audio_item, TrackMetadata.empty());
                                    return false;
                                }

                                // An error stores the description in lastBadHtml. Both failure
                                // paths still open the info dialog with the item's own title and
                                // description.
                                public void onError(String status_error, String description) {
                                    Audio179840.this.lastBadHtml = description;
                                    Audio179840.this.showTrackInfo(the_audio_item, TrackMetadata.empty());
                                }

                                // A cancelled fetch clears the pending state and discards the
                                // progress dialog without showing dialog 2.
                                public void onCancelled() {
                                    Audio179840.this.trackInfoTask = null;
                                    Audio179840.this.pendingItem = null;
                                    Audio179840.this.removeDialog(3);
                                }
                            };

                            // The task is stored before it starts, so cancelling dialog 3 can stop
                            // it. execute passes the URI as its only argument.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(the_listener);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {the_audio_item.uri});
                        }
                        else {
                            this.showTrackInfo(the_audio_item, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.pendingItem = the_audio_item;
                        TrackInfoListener the_listener = new TrackInfoListener() {
                            public void onStarted() {
                            }

                            public void onTrackInfo(TrackMetadata metadata) {
                                Audio179840.this.showTrackInfo(the_audio_item, metadata);
                            }

                            public boolean onInvalidJson(String status_error, String description, String original) {
                                Audio179840.this.lastBadHtml = original;
                                Audio179840.this.showTrackInfo(the_audio_item, TrackMetadata.empty());
                                return false;
                            }

                            public void onError(String status_error, String description) {
                                Audio179840.this.lastBadHtml = description;
                                Audio179840.this.showTrackInfo(the_audio_item, TrackMetadata.empty());
                            }

                            public void onCancelled() {
                                Audio179840.this.trackInfoTask = null;
                                Audio179840.this.pendingItem = null;
                                Audio179840.this.removeDialog(3);
                            }
                        };

                        // Bundled assets are read through a file descriptor; any other item is
                        // fetched as a stream by StreamInfoTask.
                        if(the_audio_item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(the_listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetName = the_audio_item.uri;
                                String folderName = this.playlist != null ? this.playlist.folder : null;
                                // A non-empty playlist folder is put in front of the asset name:
                                // folder music and URI a.mp3 give music/a.mp3, while a null or
                                // empty folder keeps a.mp3.
                                if(folderName != null && !"".equals(folderName)) {
                                    assetName = folderName + "/" + assetName;
                                }

                                // AssetManager.openFd throws IOException when the asset is missing
                                // or cannot be opened as a descriptor, which leads to the catch
                                // block below.
                                assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetName)});
                            }
                            catch(IOException ioe) {
                                // On failure the task and pending item are cleared. The handler
                                // then removes the progress dialog and reports the missing file,
                                // in the dialog title while track info is showing and as a toast
                                // otherwise.
                                ioe.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio179840.this.removeDialog(3);
                                            if(Audio179840.this.showingTrackInfo) {
                                                String trackTitle = the_audio_item.uri;
                                                Audio179840.this.trackInfoTitle = Audio179840.this.getString(R.string.file_not_found_with_uri, trackTitle);
                                            }
                                            else {
                                                String message = Audio179840.this.getString(R.string.track_file_not_found);
                                                Toast.makeText(Audio179840.this, message, Toast.LENGTH_LONG).show();
                                            }

                                            Analytics.logEvent("Audio", "Show Track Info", "Error (" + the_audio_item.uri + ")");
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(the_listener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[] {the_audio_item.uri});
                        }
                    }
                }
                else {
                    // A null pending item, such as after a cancel cleared it, shows
                    // could_not_get_selected_track in the dialog title or as a toast, and the
                    // error is logged.
                    if(this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                String trackTitle = Audio179840.this.getString(R.string.could_not_get_selected_track);
                                if(Audio179840.this.showingTrackInfo) {
                                    Audio179840.this.trackInfoTitle = trackTitle;
                                }
                                else {
                                    Toast.makeText(Audio179840.this, trackTitle, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
        else if(this.showingTrackInfo && this.trackInfoView != null) {
            // Each section below follows the same rule. A non-empty value shows its heading,
            // divider line and text; a null or empty value hides all three with GONE so they take
            // no space. Only the title has a fallback, the track_has_no_title text.
            TextView the_info_view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(the_info_view != null) {
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    the_info_view.setText(this.trackInfoTitle);
                }
                else {
                    the_info_view.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View the_heading_view = this.trackInfoView.findViewById(R.id.artist_heading);
            View the_line_view = this.trackInfoView.findViewById(R.id.artist_line);
            the_info_view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.VISIBLE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.VISIBLE);
                }

                if(the_info_view != null) {
                    the_info_view.setText(this.trackInfoArtist);
                    the_info_view.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.GONE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.GONE);
                }

                if(the_info_view != null) {
                    the_info_view.setVisibility(View.GONE);
                }
            }

            the_heading_view = this.trackInfoView.findViewById(R.id.album_heading);
            the_line_view = this.trackInfoView.findViewById(R.id.album_line);
            the_info_view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.VISIBLE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.VISIBLE);
                }

                if(the_info_view != null) {
                    the_info_view.setText(this.trackInfoAlbum);
                    the_info_view.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.GONE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.GONE);
                }

                if(the_info_view != null) {
                    the_info_view.setVisibility(View.GONE);
                }
            }

            the_heading_view = this.trackInfoView.findViewById(R.id.year_heading);
            the_line_view = this.trackInfoView.findViewById(R.id.year_line);
            the_info_view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.VISIBLE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.VISIBLE);
                }

                if(the_info_view != null) {
                    the_info_view.setText(this.trackInfoYear);
                    the_info_view.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.GONE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.GONE);
                }

                if(the_info_view != null) {
                    the_info_view.setVisibility(View.GONE);
                }
            }

            the_heading_view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            the_line_view = this.trackInfoView.findViewById(R.id.shoutcast_line);
            the_info_view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.VISIBLE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.VISIBLE);
                }

                if(the_info_view != null) {
                    the_info_view.setText(this.trackInfoShoutcast);
                    the_info_view.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.GONE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.GONE);
                }

                if(the_info_view != null) {
                    the_info_view.setVisibility(View.GONE);
                }
            }

            the_heading_view = this.trackInfoView.findViewById(R.id.description_heading);
            the_line_view = this.trackInfoView.findViewById(R.id.description_line);
            the_info_view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.VISIBLE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.VISIBLE);
                }

                if(the_info_view != null) {
                    the_info_view.setText(this.trackInfoDescription);
                    the_info_view.setVisibility(View.VISIBLE);
                    // The scroll position is restored in a posted runnable so that it runs after
                    // the dialog has been laid out. It is restored only when there is a
                    // description to scroll.
                    final ScrollView the_scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(the_scrollview != null) {
                        the_scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                the_scrollview.scrollTo(0, Audio179840.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if(the_heading_view != null) {
                    the_heading_view.setVisibility(View.GONE);
                }

                if(the_line_view != null) {
                    the_line_view.setVisibility(View.GONE);
                }

                if(the_info_view != null) {
                    the_info_view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Cancels any running fetch, drops the pending item and the service reference, and stops the
     * blink timer so it no longer toggles the label.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
    }

    /**
     * Turns AudioService broadcasts into UI updates, ignoring all of them unless the service plays
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String the_action = intent.getAction();
            if(Audio179840.this.isPlayingThisPlaylist()) {
                if("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(the_action)) {
                    String state_name = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if(state_name == null) {
                        return;
                    }
                    AudioService.PlaybackState playback_state;
                    // Only names in PlaybackState are handled. valueOf throws
                    // IllegalArgumentException for any other name, which is caught and ends the
                    // handling.
                    try {
                        playback_state = AudioService.PlaybackState.valueOf(state_name);
                    }
                    catch(IllegalArgumentException iae) {
                        return;
                    }
                    switch(playback_state) {
                        case Stopped: {
                            // On Stopped, the seek bar is looked up again if onStop cleared it,
                            // then reset to 0 with the label at 0:00. The play button is shown and
                            // the blink timer starts.
                            if(Audio179840.this.seekBar == null) {
                                Audio179840.this.seekBar = (SeekBar)Audio179840.this.findViewById(R.id.seekbar);
                            }

                            if(Audio179840.this.seekBar != null) {
                                Audio179840.this.seekBar.setProgress(0);
                            }

                            Audio179840.this.setCurrentTime("0:00");
                            Audio179840.this.updatePlayPauseButtons(false);
                            if(Audio179840.this.blinker != null) {
                                if(Audio179840.this.currentTimeView != null) {
                                    Audio179840.this.blinker.start();
                                    Audio179840.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is blanked unless it currently shows the no_track text.
                            if(Audio179840.this.statusText != null) {
                                if(!Audio179840.this.statusText.equals(Audio179840.this.getString(R.string.no_track))) {
                                    Audio179840.this.setTrackTitle("");
                                }
                            }

                            break;
                        }
                        case Preparing: {
                            if(Audio179840.this.audioService != null) {
                                Audio179840.this.setTrackTitle(Audio179840.this.audioService.getNowPlayingText());
                            }

                            Audio179840.this.updatePlayPauseButtons(true);
                            if(Audio179840.this.blinker != null) {
                                if(Audio179840.this.currentTimeView != null) {
                                    Audio179840.this.blinker.start();
                                    Audio179840.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if(Audio179840.this.seekBar != null) {
                                Audio179840.this.seekBar.setProgress(0);
                            }

                            Audio179840.this.setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing refreshes the whole control bar, which also restarts the
                            // one-second progressUpdater loop.
                            Audio179840.this.refreshPlaybackUi();
                            Audio179840.this.updatePlayPauseButtons(true);
                            if(Audio179840.this.blinker != null) {
                                if(Audio179840.this.currentTimeView != null) {
                                    Audio179840.this.blinker.start();
                                    Audio179840.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }
                        case Paused: {
                            Audio179840.this.updatePlayPauseButtons(false);
                            if(Audio179840.this.blinker != null) {
                                Audio179840.this.blinker.stop();
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // After any state change the list is redrawn so the rows follow playback.
                    RecyclerView.Adapter the_adapter = Audio179840.this.recyclerView.getAdapter();
                    if(the_adapter != null) {
                        the_adapter.notifyDataSetChanged();
                    }
                }
                else if("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(the_action)) {
                    // POSITION_CHANGED moves the bar and label to SEEK_POSITION, or to 0 when the
                    // extra is missing. Nothing happens until the seek bar has been looked up.
                    if(Audio179840.this.seekBar != null) {
                        int the_position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        Audio179840.this.seekBar.setProgress(the_position);
                        Audio179840.this.setCurrentTime(TimeFormatter.format(the_position));
                    }
                }
                else if("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(the_action)) {
                    String the_text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes the no_track string. Non-empty text is
                    // replaced by an empty string when the service is stopped and the title is not
                    // already no_track. For example, with a stopped service, title Listening to X
                    // and new text Y, the title is cleared.
                    if(the_text != null && the_text.length() != 0) {
                        if(Audio179840.this.audioService != null) {
                            if(Audio179840.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if(Audio179840.this.statusText != null) {
                                    if(!Audio179840.this.statusText.equals(Audio179840.this.getString(R.string.no_track))) {
                                        the_text = "";
                                    }
                                }
                            }
                        }
                    }
                    else {
                        the_text = Audio179840.this.getString(R.string.no_track);
                    }

                    Audio179840.this.setTrackTitle(the_text);
                }
                else if(!"com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(the_action)
                        && "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(the_action)) {
                    // This branch skips TRACK_CHANGED; ERROR shows its message in the title when
                    // the extra is present.
                    String the_error_message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if(the_error_message != null) {
                        Audio179840.this.setTrackTitle(the_error_message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread. Saved entries whose file
     * is gone are marked unsaved. With a service, queued items may be downloaded, stale PLAYING or
     * STREAMING states are reset to STOPPED, and the current track gets STREAMING, PLAYING or
     * PAUSED. The activity field must be assigned before execute, and the Boolean result tells
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179840 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated_items = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean remove_deleted_files = CacheSettings.isCacheEnabled();
                boolean auto_download = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService == null) {
                    int the_count = this.activity.playlist.size();
                    // The loop checks isCancelled for every item, so a cancel from onStop ends it
                    // early.
                    for(int i = 0; i < the_count && !this.isCancelled(); ++i) {
                        AudioItem current_item = this.activity.playlist.getItem(i);
                        if(current_item != null) {
                            String the_uri = current_item.uri;
                            if(this.activity.cacheService.contains(the_uri) && this.activity.cacheService.getItem(the_uri).saved) {
                                // When caching is disabled, remove_deleted_files is false, so
                                // uri_exists is false and every saved entry in the playlist is
                                // marked unsaved.
                                boolean uri_exists = remove_deleted_files && this.activity.cacheService != null && the_uri != null && the_uri.length() > 0 && new File(this.activity.cacheService.getPath(the_uri)).exists();
                                if(!uri_exists) {
                                    this.activity.cacheService.setSaved(the_uri, false);
                                    updated_items = true;
                                }
                            }
                        }
                    }
                }
                else {
                    boolean same_list = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the lists differ, same_list is false. is_playing is only used together
                    // with same_list, so its value does not matter in that case.
                    AudioItem playing_item = same_list ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int the_count = this.activity.playlist.size();
                    for(int i = 0; i < the_count && !this.isCancelled(); ++i) {
                        AudioItem current_item = this.activity.playlist.getItem(i);
                        if(current_item != null) {
                            String the_uri = current_item.uri;
                            boolean is_playing = current_item.matches(playing_item);
                            if(this.activity.cacheService.contains(the_uri)) {
                                CacheItem the_cache_item = this.activity.cacheService.getItem(the_uri);
                                if(the_cache_item.saved) {
                                    boolean uri_exists = remove_deleted_files && this.activity.cacheService != null && the_uri != null && the_uri.length() > 0 && new File(this.activity.cacheService.getPath(the_uri)).exists();
                                    if(!uri_exists) {
                                        this.activity.cacheService.setSaved(the_uri, false);
                                        updated_items = true;
                                    }
                                }

                                CacheItem.CacheState the_state = the_cache_item.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if(auto_download && the_state == CacheItem.CacheState.QUEUED) {
                                    if(current_item.isDownloadable()) {
                                        if(!current_item.type.isLiveStream()) {
                                            this.activity.cacheService.download(current_item.uri, false, false);
                                        }
                                    }
                                }
                                else if(the_state == CacheItem.CacheState.PLAYING || the_state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING is reset to
                                    // STOPPED unless it is the service's current item on this same
                                    // list.
                                    if(!same_list || !is_playing) {
                                        this.activity.cacheService.setStatus(the_uri, CacheItem.CacheState.STOPPED);
                                        updated_items = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // state unchanged.
                            if(same_list && is_playing) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(the_uri, CacheItem.CacheState.STREAMING);
                                        updated_items = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(the_uri, CacheItem.CacheState.PLAYING);
                                        updated_items = true;
                                    }
                                }
                                else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(the_uri, CacheItem.CacheState.PAUSED);
                                    updated_items = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(this.activity.playlist != null) {
                AudioCacheService the_cache_service = this.activity.cacheService;
            }

            return new Boolean(updated_items);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation or when no entry changed.
            if(!this.isCancelled() && ((Boolean)result).booleanValue()) {
                if(this.activity.recyclerView != null) {
                    RecyclerView.Adapter the_adapter = this.activity.recyclerView.getAdapter();
                    if(the_adapter != null) {
                        the_adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Shows exactly one of the play and pause buttons. Pause is visible only when value is true
     * and the service plays this playlist; for example, value true while the service plays another
     * list still shows play.
     */
    private void updatePlayPauseButtons(boolean value) {
        boolean is_playing = value && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(is_playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(is_playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A TrackInfoListener tied to one activity and item. It passes metadata to showTrackInfo, and
     * onStatus records the given html as lastBadHtml for codes -3 and -1.
     */
    final class Audio179840$16 implements TrackInfoListener {

      final Audio179840 activity;
      final AudioItem item;

      Audio179840$16(Audio179840 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
      }

      /**
       * Code -3 falls through into -1, and the default branch only breaks, so every other code is
       * ignored.
       */
      public final void onStatus(String html, int code) {
        switch(code) {
        case -3:
        case -1:
          this.activity.lastBadHtml = html;
        default:
          break;
        }

      }
    }

    /**
     * A TrackInfoListener that fills artist, album and year from the metadata, or empties them
     * when the metadata is null. It clears the stream summary, takes the description from the
     * item, then opens dialog 2 and logs MediaMetadata.
     */
    final class Audio179840$17 implements TrackInfoListener {

      final Audio179840 activity;
      final AudioItem item;

      Audio179840$17(Audio179840 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackMetadata metadata) {
        // The progress dialog is removed before the info dialog takes its place.
        this.activity.removeDialog(3);
        Audio179840 target = this.activity;
        String title = this.item.title;
        target.trackInfoTitle = title;
        if(metadata != null) {
          target = this.activity;
          String value = metadata.artist;
          target.trackInfoArtist = value;
          target = this.activity;
          value = metadata.album;
          target.trackInfoAlbum = value;
          target = this.activity;
          value = metadata.year;
          target.trackInfoYear = value;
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
     * After removing the progress dialog, opens dialog 2 with only the item's title and
     * description and logs the file-descriptor error label.
     */
    final class Audio179840$18 implements Runnable {

      final Audio179840 activity;
      final AudioItem item;

      Audio179840$18(Audio179840 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void run() {
        this.activity.removeDialog(3);
        Audio179840 target = this.activity;
        String title = this.item.title;
        target.trackInfoTitle = title;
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
     * Removes the progress dialog and shows a long toast saying track info could not be obtained.
     */
    final class Audio179840$19 implements Runnable {

      final Audio179840 activity;

      Audio179840$19(Audio179840 activity) {
        this.activity = activity;
      }

      @Override
      public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
