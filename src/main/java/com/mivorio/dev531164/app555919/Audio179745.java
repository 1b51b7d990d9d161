/*
 * Screen that plays a list of audio tracks. It builds the playlist straight from resource arrays,
 * or, when the list must be expanded, asks Audio179745_PlaylistManager to load, expand and save it
 * and takes the result from that service's broadcasts. It binds to AudioService, hands it the
 * playlist and mirrors its state in a seek bar, a title line, time labels and play/pause buttons,
 * polling position once a second while playing. The `playlist` and `audioService` fields are
 * shared by every callback and are often null, so most paths check both. onStart binds the service
 * and registers three receivers, and onStop undoes each step and saves an expandable playlist.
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
 * One instance serves as the click listener for the control buttons and as both PlaylistAdapter
 * callbacks, so refreshList passes `this` three times when it creates the adapter.
 */
public class Audio179745 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Passed to AdsConfig.getAppName when share text is empty, so the shared message falls back to
     * naming the app.
     */
    private static final int APP_NAME_ID = -1;

    /**
     * Static, so every instance of this activity shares the one helper; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    /**
     * The CONTEXT_MENU_* values are used as menu group ids; onCreateItemContextMenu stores the row
     * position in the item id, and onContextItemSelected switches on the group to choose the
     * action.
     */
    private static final int CONTEXT_MENU_INFO = 6;
    /**
     * The values 1, 2 and 3 here must stay equal to the STATIC_PERMISSION_STORAGE_* codes:
     * onContextItemSelected passes CONTEXT_MENU_SET_RINGTONE (1) as the permission request, and
     * requestWriteStoragePermission and onRequestPermissionsResult read it back as
     * STATIC_PERMISSION_STORAGE_RINGTONE (1).
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_STOP = 12;
    private static final int CONTEXT_MENU_REMOVE_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_STOPPED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_JUMP_TO_START = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Request codes for the storage permission dialog; each one maps to a RingtoneManager type in
     * onRequestPermissionsResult and in the already-granted branch of
     * requestWriteStoragePermission.
     */
    private static final int STATIC_PERMISSION_STORAGE_RINGTONE = 1;
    private static final int STATIC_PERMISSION_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int STATIC_PERMISSION_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog id handled by onCreateDialog and filled in by onPrepareDialog from the trackInfo*
     * fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Dialog id for the indeterminate spinner; onPrepareDialog starts the metadata fetch when this
     * dialog is shown, and every completion path removes it.
     */
    private static final int SPINNER_DIALOG = 3;

    private static boolean isFirstRun = true;

    /**
     * Instance copy of the app-name id, read by both share paths.
     */
    int appNameId = APP_NAME_ID;

    /**
     * The pending pair carries a ringtone request across the asynchronous settings and permission
     * dialogs; -1 in either means nothing is pending, and every finishing path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;

    private PlaylistLoader playlistLoader;
    /**
     * Held only so onStop can cancel a sync that is still running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list this screen shows. It may be a different object from the service's playlist;
     * isSameAs decides whether the two describe the same list, and the connection callback swaps
     * in the service's copy when they do.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;
    /**
     * Created lazily by showToast and then reused, so each message updates one Toast object
     * instead of creating another.
     */
    private Toast toast = null;
    private int backgroundColor;
    /**
     * accentColor tints the active controls and tintColor the inactive shuffle and repeat
     * indicators; applyThemeColors(int) recomputes both from the theme.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Last text passed to setTitleText; saved in the bundle and compared against the no-track
     * string when playback stops.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView titleView, elapsedView, totalView;
    private ImageButton playButton, pauseButton;

    /**
     * Set before bindService so a second onStart does not bind twice while the connection is still
     * pending; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu and its handler and are not changed after construction, so
     * with these values a row menu offers Track info and Share only.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True while the track info dialog should be on screen; the OK and cancel handlers clear it,
     * and it is saved so onCreate can restore the dialog state.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean reloadPending;
    /**
     * Records a refresh spinner requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once it finds the item.
     */
    private boolean progressPending;
	/**
	 * Whether the playlist comes from the manager service (load, expand, save) rather than
	 * straight from resources; onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
    /**
     * Flipped on each blink tick, so the elapsed label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The refresh action, or null when the menu has none; showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; track info
     * callbacks post through it to update dialogs there.
     */
    private final Handler handler = new Handler();
    private int lastDisplayRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Item whose info is being fetched behind the spinner; it is saved as a parcelable so onCreate
     * can tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled by the spinner's cancel listener and by onDestroy;
     * showTrackInfo clears it when a result arrives.
     */
    Cancellable trackInfoTask;
    /**
     * Scroll offset of the description area, saved while the info dialog is up and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what onPrepareDialog writes into the info dialog; an empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Uri of the last stream whose 7.html status page could not be used. */
    volatile String lastBadHtml;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
     * expandable and survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Shown when the service reports no position or no duration.
     */
    private static final String ELAPSED_TIME_DEFAULT = "0:00";
    private static final String TOTAL_TIME_DEFAULT = "0:00";

    /**
     * Taken from the binder on connection; onDestroy sets it to null, and most methods check for
     * null before using it.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection; actions that need it fall back to sending an Intent to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean serviceBound;

    /**
     * The receivers are created and registered in onStart only while their field is null, and
     * onStop unregisters each one and sets it back to null, so each is registered at most once at
     * a time.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** Blinks the elapsed time display. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Trace from the initial state: blinkVisible is false, so the first tick hides the
            // label and sets the flag to true, and the second tick shows it again.
            if (elapsedView != null) {
                if (blinkVisible)
                    elapsedView.setVisibility(View.VISIBLE);
                else
                    elapsedView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service while it plays: it writes the position to the bar and label, then reposts
     * itself after 1000 ms only if isPlaying() is still true, so the loop ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position, so the label falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setElapsedTime(ELAPSED_TIME_DEFAULT);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service; any
            // other binder would fail this cast.
            audioService =
                (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Draws the seek bar and title from the service at once, without waiting for a state
            // broadcast.
            refreshPlaybackUi();
            // A paused service should show a steady elapsed label, so any blinking is stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.stop();
            }

            // Try to re-link the playlist to the service
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist takes ours. An equal one replaces ours, so
                // the activity and the service share one object and its current index and state.
                // Autoplay is turned off and retries reset in both cases.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A reload that waited for the service starts from the first track now that the
                // service is bound.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The indicators read the saved preferences rather than the playlist, so they show the
            // user's last choice.
            updateShuffleIndicator (getSavedPlaylistMode ());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag changes; audioService still points at the old service until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            // Stores the service, marks it bound and asks it to play the named cache file as soon
            // as the connection is up.
            cacheService =
                (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio179745_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Dropping playlistLoader on disconnect clears the last reference this activity held
            // to it.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Keys for values saved in the instance-state bundle by onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String START_IN_PROGRESS = "StartProgressWhenActionReady";
    /**
     * The STATE_CURRENT_TRACK, STATE_LIST_INDEX and STATE_PLAYER_STATE keys go to the activity's
     * own SharedPreferences through saveListPosition, not to the bundle.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Reconciles cache entries with the playlist off the main thread. It reads the owner's
     * playlist and services, clears the saved flag of entries whose file is gone, restarts queued
     * downloads and fixes play statuses, and returns whether anything changed. The owner field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179745 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on any cache write, so onPostExecute redraws the list only when needed.
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service bound, the loop also brings play statuses in line; without one,
                // only saved-file checks run.
                if (owner.audioService != null) {
                    // The current track is tracked only when the service plays this very playlist.
                    // Otherwise AudioItem.empty() matches no row, so no row is treated as current.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem =
                        samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // Checking isCancelled on each row lets onStop's cancel end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            // Rows whose uri has no cache entry skip the saved and queued checks
                            // but can still reach the current-item sync below.
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // If the item is saved but the file is missing from the SD card,
                                // mark the item as not saved, if requested.
                                if (cacheItem.saved) {
                                    // When cacheEnabled is off, `exists` is false, so every saved
                                    // item is marked unsaved. When it is on, an item is unmarked
                                    // only if its file is gone or its uri is null or empty.
                                    boolean exists = cacheEnabled && owner.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(owner.cacheService.getPath(uri)).exists();
                                    // Example: with cacheEnabled true and a saved entry whose file
                                    // was deleted, `exists` is false, so the entry is marked
                                    // unsaved and `changed` becomes true.
                                    if (!exists) {
                                        owner.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }

                                // If auto-download is on, restart queued downloads.
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry is restarted only with auto-download on, and only
                                // for downloadable, non-live items. Because of the else-if, a
                                // queued entry is never also reset to STOPPED here.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.download(uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track is left over from earlier playback,
                                    // so it is set to STOPPED.
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the item is the current item, synchronize its status
                            if (samePlaylist && isCurrent) {
                                // The current row's status follows the service: playing while
                                // streaming gives STREAMING, playing otherwise gives PLAYING,
                                // paused gives PAUSED, and any other state leaves the status
                                // unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service there is no current track, so only the saved-file check
                    // runs.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // If the item is saved but the file is missing from the SD card,
                            // mark the item as not saved, if requested.
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean exists = cacheEnabled && owner.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(owner.cacheService.getPath(uri)).exists();
                                    if (!exists) {
                                        owner.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The untyped AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task does not touch the list, even if it changed cache entries before
            // stopping.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancel: cache writes already made stay, and the list is simply not
         * redrawn.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    private boolean cacheBound;

    /**
     * Asks the playlist manager to load the saved playlist file, passing an age limit in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.action.LOAD", null,
                this, Audio179745_PlaylistManager.class);
        load.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Maps the returned request code to a RingtoneManager type and sets the sound for the
     * remembered row. Codes outside the three storage requests go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STATIC_PERMISSION_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STATIC_PERMISSION_STORAGE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STATIC_PERMISSION_STORAGE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared on every outcome, including denial and codes handled by the superclass, so no
        // stale request is left behind.
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Returning from the write-settings screen: if the permission is now held, the saved request
     * continues to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since the dialog's cancel paths reset
                // them to -1.
                if (pendingPermissionRequest != -1 && pendingPosition != -1)
                    requestWriteStoragePermission(pendingPermissionRequest, pendingPosition);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads show only if the shared helper enables them for the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped control; a null view or an unknown id does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist, resets its retry count and sends the play
                // action with the current index; with no playlist the index is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE is sent as 0 here and in onStart, whatever playerType holds.
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179745");
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local selection moves and the rows are redrawn, with no playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio179745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // MANUAL is passed as the reason for the advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio179745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field, so it works
                // before any playlist exists.
                if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                // Each tap steps OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the matching
                // message.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean overridden = false;
        // The menu item id carries the row position (see onCreateItemContextMenu), and the group id
        // carries the action.
        int position = item.getItemId();
        // -1 means no row was attached, so the item goes to the superclass.
        if (position != -1) {
            overridden = true;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    // A ringtone request needs two permissions in turn: write-settings first
                    // (through the settings screen if missing), then storage, handled by
                    // requestWriteStoragePermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestWriteStoragePermission(CONTEXT_MENU_SET_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestWriteStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                        else
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestWriteStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                        else
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    // Share builds text for the selected row, not for the playing track; a missing
                    // playlist or row shows an error toast and starts nothing.
                    if (shareAllowed) {
						Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
								String content = formatNowPlaying(selectedItem);
								// An empty text falls back to the "listening to" string with the
								// app name.
								if (content.length() == 0)
                                    content = getString(
                                            R.string.listening_to,
                                            AdsConfig.getAppName(this, appNameId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                            }
                            else {
                                Toast.makeText(Audio179745.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio179745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Both play entries behave the same: select the row and start it through the
                // service.
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio179745");
                    break;
                case CONTEXT_MENU_PLAY_STOPPED:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio179745");
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    // Live streams and non-downloadable items are skipped. The third download
                    // argument and the AUTOPLAY extra are both true here and both false in the
                    // download-and-stop case.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Queue the item if the service is bound
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            // Otherwise, send a service request that queues the item
                            // when the service comes up.
                            else {
                                // Without a bound cache service, the request goes to the service
                                // as a DOWNLOAD Intent carrying the uri and the autoplay flag.
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio179745");
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_STOP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Queue the item if the service is bound
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            // Otherwise, send a service request that queues the item
                            // when the service comes up.
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause, stop and jump-to-start only drive the player when the chosen row is
                    // the current track of the service's own list; for other rows pause and stop
                    // do nothing.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_JUMP_TO_START:
                    // For the current track, jump-to-start seeks the player to 0 and zeroes the
                    // cached progress; for any other row only the cached progress is zeroed, and
                    // only while the cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            updated = true;
                        }

                        // Rows are redrawn only when something was reset.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CONTEXT_MENU_REMOVE_DOWNLOAD:
                    // Removing a download needs the bound cache service; without it this entry
                    // does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete the item if the service is bound
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            // Otherwise, send a service request that deletes the item
                            // when the service comes up.
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_INFO:
                    // Info only records the item and opens the spinner; onPrepareDialog starts the
                    // fetch when the spinner is shown.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(SPINNER_DIALOG);
                        }
                    }
                    break;
                default:
                    overridden = false;
                    break;
            }
        }

        // A handled group returns true; otherwise the superclass gets the item.
        return overridden || super.onContextItemSelected(item);
    }

    /**
     * Path given to every PlaylistExpander this class builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio179745/playlist_555919_531164_179745";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio179745_activity_title);

        // The controls are inflated into the stub; with View.NO_ID the inflated view keeps the id
        // set in its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // The buttons are looked up only after inflation because they live inside the controls
        // layout.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton =(ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);


        // No null check: the layout must contain the recycler, or setHasFixedSize throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores dialog, status and menu state from the bundle; a saved pendingItem means a
        // track info fetch was in progress.
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean (STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
                wasGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored status line is shown at once instead of waiting for the service.
            if (statusText != null)
                setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean(START_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }

        reloadPending = false;
        // When the manager is idle, this screen decides how to get the playlist. When it is busy,
        // it waits for the manager's broadcasts.
        if (!Audio179745_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio179745_track_types, R.array.Audio179745_track_files);
            // The playlist needs expanding, so load the saved copy (at most a day old unless
            // track info is being shown).
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: after recreation with the info dialog open, the age limit is 0;
                // otherwise it is 86400000 ms (24 × 60 × 60 × 1000), one day.
                loadPlaylist(showingTrackInfo || wasGettingTrackInfo ? 0 : 86400000L);
            }
            else {
                // Otherwise, the playlist is complete, so proceed to set it up for playing and updating
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A complete list is built right away from the four resource arrays with the saved
                // shuffle and repeat modes and put into the adapter.
                expander.path = PLAYLIST_ID;
                expander = expander.fromResources(this, R.array.Audio179745_track_files,
                        R.array.Audio179745_track_titles, R.array.Audio179745_track_descriptions,
                        R.array.Audio179745_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedPlaylistMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, restored flags are kept; only a fresh start computes
            // them. An expansion in progress shows the refresh spinner.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio179745_track_types, R.array.Audio179745_track_files);
            if (Audio179745_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // This allows the use of the music audio stream for volume changes
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the ad
        AdManager.loadBanner(this, (LinearLayout)
            findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case lastDisplayRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastDisplayRotation = display.getRotation();

        // -1 selects the toolbar theme colour until applyThemeColors supplies a real accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Builds the dialog for each id; trackInfoView is kept so onPrepareDialog and
        // onSaveInstanceState can find the views inside it.
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case SPINNER_DIALOG:
                // The spinner is indeterminate; cancelling it cancels the running fetch and
                // forgets the pending item.
                ProgressDialog spinnerDialog = new ProgressDialog(this);
                dialog = spinnerDialog;
                spinnerDialog.setMessage(getString(R.string.getting_track_info));
                spinnerDialog.setIndeterminate(true);
                spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, a cancel leaves the fields alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(SPINNER_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share action is always shown with its icon; with sharing off, it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a spinner requested earlier is applied now
        // that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // createOptionsMenu is the superclass hook that receives the inflater and menu after this
        // setup.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected final void applyThemeColors(final int primaryColor,
                                   final int textColor) {
        // -1 leaves the background unchanged; any other value recolours the controls strip. Both
        // paths then retint the icons from textColor.
        if (primaryColor != -1) {
            // Tint the background
            backgroundColor = primaryColor;
            LinearLayout musicControls  = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(backgroundColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onDestroy () {
        // Cancels any fetch so its callback cannot show a dialog on a destroyed activity, then
        // drops the service reference and stops blinking.
        super.onDestroy ();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkController != null)
            blinkController.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean overridden = true;

        // The share text comes from the service when it is prepared: "listening to <title>" plus
        // the uri for remote items. Otherwise it comes from the playlist's current row, and the
        // app name is the last fallback. Example: title "Song" on a remote item gives the
        // listening text for "Song", a space, then the uri.
        if (id == R.id.share) {
            String content = "";
            if (audioService != null && audioService.isPrepared()) {
                // Get title
                String title = audioService.getNowPlayingText();
                // Titles equal to the no-track string are skipped so that placeholder is not
                // shared.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    content = getString(R.string.listening_to, title);
                }
                // Get URI
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (content.length() > 0)
                        content += " ";
                    content += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                content = formatNowPlaying(currentItem);
            }
            if (content.length() == 0)
                content = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
            startActivity(shareIntent);
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }
        else if (id == R.id.refresh) {
            // Save the position before refreshing.
            saveListPosition();
            // Refresh expands the list from resources again; the manager saves the result.
            expandPlaylist();
            Analytics.logEvent("Audio", "Refresh", "Audio179745");
            Analytics.logEvent("Audio", "Refresh", null);
        }
        else if (id == R.id.shuffle_mode_on) {
            // The shuffle and repeat entries set overridden to false (repeat only without a
            // playlist), so the superclass also receives the item and its result is returned.
            setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
            overridden = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            overridden = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                overridden = false;
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                overridden = false;
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                overridden = false;
        }
        else if (id == R.id.goto_current_track) {
            // The go-to-current-track entry only shows a toast saying there is no current track.
            Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else {
            overridden = false;
        }

        return overridden || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and selection every time the screen leaves the foreground.
        saveListPosition();
        // Cleared here and set only in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each time the info dialog shows, every section is filled from its trackInfo* field. A
        // section with an empty or null value has its heading, divider and text hidden, and an
        // empty title shows a placeholder.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the title
                    TextView textView =  (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Set the artist, if any
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView =  (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the album, if any
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView =  (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the year, if any
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView =  (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the shoutcast info, if any
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =  (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the description, if any
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView =  (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == SPINNER_DIALOG) {
            // The item is held in a final local so the listeners and posted Runnables still have
            // it after pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried for stream metadata unless its uri is the one recorded
                // in lastBadHtml; that uri gets an empty result at once, with no fetch.
                if (item.type.isLiveStream()) {
                    if (isNewTrackId(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackMetadata trackInfo) {
                                        // Remember streams whose 7.html could not be used
                                        if (trackInfo == null || trackInfo == TrackMetadata.empty())
                                            lastBadHtml = item.uri;
                                        showTrackInfo(item, trackInfo);
                                    }
                                };
                        MetadataFetchTask fetchMetadataTask =
                                new MetadataFetchTask(listener);
                        trackInfoTask = fetchMetadataTask;
                        fetchMetadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    // Assets are opened through the AssetManager, under the playlist folder when
                    // one is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        // Get the asset file descriptor
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String track = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                track = folder + '/' + track;
                            }
                            assetInfoTask.execute(getAssets().openFd(track));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // Dismiss the spinner and show the track properties
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items go to StreamInfoTask with their uri.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            }
            else {
                // Without an item the spinner is removed on a later turn, since the dialog is
                // still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(SPINNER_DIALOG);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    private boolean isNewTrackId(String uri) {
        // A null uri is never new; otherwise a uri is new unless it equals the one stored in
        // lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showTrackInfo (final AudioItem item, final TrackMetadata trackInfo) {
        // Clearing these first marks the fetch finished, so a later spinner cancel or onDestroy
        // has nothing to cancel.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work runs through the handler so it happens on that looper, wherever the
            // listener was called from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(SPINNER_DIALOG);
                    String newLine = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by identity: only that instance, or null,
                    // counts as no result.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        // Example: title "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title +
                                newLine + newLine + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status is shown as online; the listener counts and bitrate
                        // each get their own line.
                        trackInfoShoutcast =
                                (trackInfo.status != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline))
                                    + newLine +
                                getString (R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners)
                                    + newLine +
                                getString (R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                    + newLine +
                                getString (R.string.metadata_max_listeners, trackInfo.maxListeners)
                                    + newLine +
                                getString (R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (TRACK_INFO_DIALOG);
                    // The analytics label depends on whether this uri is the one recorded in
                    // lastBadHtml.
                    if (isNewTrackId(item.uri))
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat preferences each time
        // the menu opens.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                MenuItem selected = modeSubMenu.findItem (
                        getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null)
                    selected.setChecked (true);
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = modeSubMenu.findItem (selectedId);
                if (selected != null)
                    selected.setChecked (true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again,
        // and SAVED reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio179745_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the saved list unless it is more than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Saves some basic things to the activity state bundle, in case it gets wiped out. */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState (state);

        // pendingItem is saved only while a fetch is running, so onCreate can tell a fetch apart
        // from no fetch.
        if (pendingItem != null)
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        state.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise no
        // offset is saved and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_IN_PROGRESS, progressPending);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE also creates the service if needed; the START action and
        // PLAYER_TYPE 0 travel with the bind Intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts reach the receiver only while this screen is started, since onStop
        // unregisters it.
        if (serviceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerAppReceiver(serviceReceiver, filter);
        }

        // Ringtone results from SetRingtoneService come in through this receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results (loaded, not loaded, saved, expanded, error) come in through
        // this receiver.
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Redraws from the service if one is already bound; otherwise the seek bar is disabled.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio179745_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled; it stops at its next row check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next update look them up again.
        titleView = null;
        seekBar = null;

        // The spinner is taken down so a stale one is not left after the screen returns.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void setContentLayout() {
        // Layout for the whole screen.
        setContentView(R.layout.audio_main);
    }

    /** A color of -1 picks the toolbar theme's color. */
    private void applyThemeColors (int defaultColor) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute is missing,
        // accentColor keeps its previous value. tintColor is then the theme's inactive shade of
        // that accent, or the accent itself without a theme.
        if (defaultColor == -1) {
            int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeAttrId);
                defaultColor = ThemeUtils.getTextColor(themedContext);
                accentColor = defaultColor;
            }
        }
        else {
            accentColor = defaultColor;
        }

        tintColor = accentColor;
        int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeAttrId);
            tintColor = ThemeUtils.getInactiveColor(themedContext, accentColor);
        }

        // The controls, title and time labels get the accent colour; only the shuffle and repeat
        // indicators get the inactive tint.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView elapsed = (TextView)findViewById(R.id.time_current);
        if (elapsed != null)
            elapsed.setTextColor(accentColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(accentColor);
    }

    private String formatNowPlaying(AudioItem audioItem) {
        // Builds "<title> (<artist>, <album>, <year>)", keeping only the parts present and adding
        // the uri for remote items, then wraps it in the "listening to" string. Example: title
        // "Song", artist "A", year "2" gives "Song (A, 2)".
        String content = "";
        if (audioItem != null) {
            content = audioItem.title;
            if (content != null && content.length() > 0) {
                // Append the artist, album, year if any
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                if (validArtist || validAlbum || validYear) {
                    content += " (";
                    if (validArtist) {
                        content += artist;
                        if (validAlbum)
                            content += ", " + album;
                        if (validYear)
                            content += ", " + year;
                    }
                    else if (validAlbum) {
                        content += album;
                        if (validYear)
                            content += ", " + year;
                    }
                    else if (validYear) {
                        content += year;
                    }
                    content += ")";
                }

                // If the track is a stream, include the URL, too
                if (audioItem.isRemote()) {
                    if (content.length() > 0)
                        content += " ";
                    content += audioItem.uri;
                }
            }
            else {
                // With no title the uri is used, or an empty string if it is null or empty.
                content = audioItem.uri;
                if (content == null || content.length() <= 0)
                    content = "";
            }
        }

        // Always wrapped, so even an empty item yields the "listening to" text with a blank part.
        content = getString(R.string.listening_to, content);
        return content;
    }


    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179745");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids carry the action, which
        // onContextItemSelected relies on. The ringtone entry also needs a phone radio
        // (isCellularNetwork).
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add (CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isCellularNetwork()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * File name that the load, save and expand requests all pass to the manager.
     */
    private static final String PLAYLIST_FILENAME = "Audio179745_playlist.json";

    private void playTrack (int index) {
        // The selection is set before the item lookup, so it moves even when no adapter is ready.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        // The item comes from the adapter; with no adapter or no row at that index, nothing is
        // sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi fetch the view and set the title again.
            titleView = null;

            // If the service dropped its connection, bind again; otherwise redraw now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's state and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void refreshList () {
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio179745));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the saved scroll row; 0 when none was saved.
                int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending reload starts track 0 only when the service is stopped, or paused on a
            // different list.
            if (reloadPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist ());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
                reloadPending = false;
            }
        }
    }

    /**
     * Preference keys for the shuffle and repeat choices, stored in the shared "AudioActivity"
     * preferences file.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        // If there's a shuffle mode as a preference, it overrides all else
        Playlist.ShuffleMode shuffleMode = null;
        // The stored name is parsed with valueOf; with no stored value the default SEQUENTIAL is
        // used.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode ();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // If there's a repeat mode as a preference, it overrides all else
        Playlist.RepeatMode repeatMode = null;
        // Same lookup as the shuffle mode, with OFF as the default.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode ();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and gets the accent colour; other modes get the
            // plain shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode (final Playlist.ShuffleMode mode, String toastText) {
        // Shuffling our list and the service's are separate steps; the service's list is
        // reshuffled only if its order differs from ours, so a shared or matching list is not
        // shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service playlist if it doesn't match the editor playlist
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator is drawn and the mode saved even with no playlist and no service.
        updateShuffleIndicator(mode);

        // Save the new mode
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Tell the user the change was made, if a message is present
        boolean display = false;
        // Null or empty text means a silent change; the options menu passes null.
        if (toastText != null) {
            display = toastText.length() > 0;
        }
        if (display) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK swaps to the single-repeat icon; ALL_TRACKS and ONE_TRACK get the accent
            // colour, while OFF and the default get the inactive tint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int defaultColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The later SRC_IN filter replaces this one, so the accent colour is what
                    // shows.
                    indicator.setColorFilter(defaultColor);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode (final Playlist.RepeatMode mode, String toastText) {
        // The service, the playlist and the saved preference are updated independently; any of
        // them may be absent.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // Save the new mode
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Tell the user the change was made, if a message is present
        boolean display = false;
        if (toastText != null)
            display = toastText.length() > 0;
        if (display) {
            showToast(toastText);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String typeName;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and switches on `which`; the cancel listener covers
        // back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission (int permissionRequest, int position) {
        // The request is remembered before the dialog so onActivityResult can resume it after the
        // settings screen.
        pendingPermissionRequest = permissionRequest;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new
                                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package.
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void requestWriteStoragePermission (final int permissionRequest, final int position) {
        // The request is remembered first, since the rationale dialog and the system dialog both
        // finish asynchronously.
        pendingPermissionRequest = permissionRequest;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, so it is whatever
                                        // was pending when the user tapped OK.
                                        ActivityCompat.requestPermissions(Audio179745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequest);
            }
        }
        else {
            // We already have permission, so just set the ringtone
            switch (permissionRequest) {
                // With permission already held, the request maps straight to its RingtoneManager
                // type and the pending pair is cleared at once.
                case STATIC_PERMISSION_STORAGE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STATIC_PERMISSION_STORAGE_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STATIC_PERMISSION_STORAGE_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings permission to check, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private void setAsRingtone (int index, int ringtoneType) {
        // Needs mounted external storage, a playlist and a valid row. Live streams are refused,
        // and so are ringtones on devices without a phone radio; any other case sends the item,
        // folder and type to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            Audio179745.this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    // Ringtones are only set on devices with a phone radio.
                    else if (!isCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio179745.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast handled by
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Audio179745.this,
                                SetRingtoneService.class);
                        intent.putExtra(
                            "com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM",
                            item);
                        intent.putExtra(
                            "com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio179745.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio179745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                Audio179745.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    private void expandPlaylist() {
        // Builds an empty expander with the saved modes and hands it to the manager through a
        // static setter, sends the resource array ids in the Intent, and asks the manager to save
        // after expanding.
        Intent expand = new Intent("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio179745_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedPlaylistMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();

        // The playlist goes through a static field, not the Intent, so it must be set before
        // startService.
        Audio179745_PlaylistManager.setPlaylist(expander.build());
        expand.putExtra ("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio179745_track_files);
        expand.putExtra ("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio179745_track_titles);
        expand.putExtra ("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio179745_track_descriptions);
        expand.putExtra ("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio179745_track_types);
        expand.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra ("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }

    private void savePlaylist() {
        // The current playlist, which may be null, goes through the same static setter before the
        // SAVE request is sent.
        Intent save = new Intent("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.action.SAVE", null,
            this, Audio179745_PlaylistManager.class);

        save.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio179745_PlaylistManager.setPlaylist (playlist);

        startService (save);
    }

    /** Merges the service's current selection and play state into a newly loaded playlist. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With a bound service holding a list, a matching list keeps its index. A different list
        // that isSameAs the loaded one gets its selection moved to the service's current track:
        // found by item, then by uri. Any other service list returns early, leaving the service
        // untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before any comparison, so the isSameAs and areSame
                // checks below see the playlists after the reset.
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;
                    // The service's own index is used only if it points at the service's current
                    // item; otherwise the loaded list is searched.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(selectedIndex),
                        audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        selectedIndex = -1;
                        if (serviceItem != null) {
                            selectedIndex = loadedPlaylist.indexOf(serviceItem);
                            if (selectedIndex == -1)
                                selectedIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                        }
                    }
                    // Not found (-1) leaves the loaded list's selection as it was.
                    if (loadedPlaylist.isValidIndex(selectedIndex))
                        loadedPlaylist.setCurrentIndex(selectedIndex);
                }
                // The loaded list takes the service's playback state so the rows show the right
                // icons.
                loadedPlaylist.playerState = audioService.getState();
            }
            // This is reached whenever the service has no playlist or shares this one, so the
            // service ends up holding the loaded list. retryCount is reset to 0 as it is
            // everywhere else the playlist is assigned.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showRefreshProgress() {
        // Without the refresh item, the request is kept in progressPending until
        // onCreateOptionsMenu finds it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            // Show the progress once the refresh action exists
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // The flag is cleared in both cases so a stale request is not replayed.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is enabled only while the service plays this list; duration and title are
        // read only once the service is prepared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when titleView was cleared, so a title already on
                    // screen is kept.
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setElapsedTime(ELAPSED_TIME_DEFAULT);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime(TOTAL_TIME_DEFAULT);
                    }
                    // Starts the once-a-second poll if the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; a drag seeks only while the service plays
                // this list, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * Notification that the progress level has changed. Clients can use
                     * the fromUser parameter to distinguish user-initiated changes
                     * from those that occurred programmatically.
                     *
                     * @param seekBar  The SeekBar whose progress has changed
                     * @param progress The current progress level. This will be in the range
                     *                 0..max where max was set by setMax(int). (The default value for
                     *                 max is 100.)
                     * @param fromUser True if the progress change was initiated by the user.
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            setElapsedTime (TimeFormatter.format(progress));
                        }
                    }

                    /**
                     * Notification that the user has started a touch gesture. Clients may want to
                     * use this to disable advancing the seekbar.
                     *
                     * @param seekBar The SeekBar in which the touch gesture began
                     */
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    /**
                     * Notification that the user has finished a touch gesture. Clients may want to
                     * use this to re-enable advancing the seekbar.
                     *
                     * @param seekBar The SeekBar in which the touch gesture began
                     */
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Shows pause while playing and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only if the service is playing this list; any other case shows play.
        boolean isPlayingPlaylist = isPlaying && isServicePlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCellularNetwork () {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular; otherwise any phone type other than NONE
        // does.
        return manager == null ||
               manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTitleText(String text) {
        // The text is remembered even when the view is missing, so it can be saved and compared
        // later.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setElapsedTime(String text) {
        // The label is looked up once and cached.
        if (elapsedView == null)
            elapsedView = (TextView)findViewById(R.id.time_current);
        if (elapsedView != null)
            elapsedView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalView == null)
            totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setText(text);
    }

    private boolean isServicePlayingPlaylist() {
        // The service's list and ours must match by isSameAs; broadcasts, the seek bar and the
        // prev/next buttons all depend on this test.
        return audioService != null &&      // This is set when the service comes up
               playlist != null &&          // This is set when the playlist comes up
               playlist.isSameAs(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Both ringtone outcomes are received and ignored.
            if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced: the service gets the new list only if its
                // old list was null or matched ours.
                boolean assignedToService = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)))
                    assignedToService = false;

                // Update the editor playlist
                final Playlist.RepeatMode defaultRepeatMode = getSavedRepeatMode();
                // The loaded list takes the saved modes, is merged with the service's selection,
                // shown in the list and saved back through the manager.
                final Playlist.ShuffleMode defaultShuffleMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio179745_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();

                    if (assignedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service with this list shows a steady label, so blinking stops.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.stop();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but the manager already saves after expanding, so no
                // save request is sent; the spinner is hidden in every case.
                boolean assignedToService = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)))
                    assignedToService = false;

                // Update the editor playlist
                final Playlist.RepeatMode defaultRepeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode defaultShuffleMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio179745_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (assignedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555919.Audio179745.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // hides the spinner, and other statuses are ignored.
                String text = intent.getStringExtra(
                        "com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(text);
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // The incoming action must be for the resident playlist
            boolean broadcastAccepted = isServicePlayingPlaylist();
            // Broadcasts are dropped unless the service plays this screen's list, so another
            // list's playback does not change these controls.
            if (!broadcastAccepted)
                return;

            if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                // The player type is read and discarded.
                intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored. A state missing from the switch below
                // still refreshes the list rows.
                if (text == null)
                    return;
                AudioService.PlaybackState playerState;
                // An unknown name throws IllegalArgumentException, caught here so the broadcast is
                // ignored.
                try {
                    playerState = AudioService.PlaybackState.valueOf(text);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // Update the UI and status info here
                switch (playerState) {
                    // Paused shows the play button and stops blinking, so the elapsed label stays
                    // on screen.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.stop();
                        break;

                    // Playing redraws the bar, which restarts polling, and starts the label
                    // blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && elapsedView != null) {
                            blinkController.start();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing updates the title from the service, shows pause, starts blinking
                    // and resets the bar and label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && elapsedView != null) {
                            blinkController.start();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime(ELAPSED_TIME_DEFAULT);
                        break;

                    // Stopped zeroes the bar and label, shows play, starts blinking and clears the
                    // title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime(ELAPSED_TIME_DEFAULT);
                        updatePlayPauseButtons(false);
                        if (blinkController != null && elapsedView != null) {
                            blinkController.start();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // Update the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after each handled state so their play icons match.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek events move the bar and label only while the seek bar is attached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped, any new text is blanked
                // unless the title already shows no track, which keeps the stopped title clear.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTitleText(text);
            }
            else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line.
                String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives nothing useful yet: the method body is empty.
         */
        @Override
        public void onReceive (final Context context, final Intent intent) {
        }
    }

    /** Shows a toast message on the screen, if present. */
    private void showToast(String message) {
        // Empty and null messages are ignored; the single Toast object is created on first use and
        // then only has its text replaced.
        if (message != null && message.length() > 0) {
            // Create a new toast if needed
            if (toast == null)
                toast = Toast.makeText(this, "",  Toast.LENGTH_SHORT);
            // Show the toast with the specified message
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * A TrackInfoListener bound to one activity and item that shows the fetched info. Its
	 * onLoadError records the failing result in lastBadHtml for error codes -3 and -1, so
	 * isNewTrackId then skips that uri.
	 */
	final class Audio179745$16 implements TrackInfoListener {
	    final Audio179745 activity;
	    final AudioItem item;

	    Audio179745$16(Audio179745 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata metadata) {
	        this.activity.showTrackInfo(this.item, metadata);
	    }

	    public final void onLoadError(String result, int errorCode) {
	        switch (errorCode) {
	            case -3:
	            case -1:
	                this.activity.lastBadHtml = result;
	                break;
	            default:
	                break;
	        }
	    }
	}

	/**
	 * Fills the dialog fields from a metadata result: artist, album and year come from the
	 * metadata, or are emptied when it is null, and the stream section is left empty.
	 */
	final class Audio179745$17 implements TrackInfoListener {
	    final Audio179745 activity;
	    final AudioItem item;

	    Audio179745$17(Audio179745 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata metadata) {
	        this.activity.removeDialog(SPINNER_DIALOG);
	        this.activity.trackInfoTitle = this.item.title;
	        if (metadata != null) {
	            this.activity.trackInfoArtist = metadata.artist;
	            this.activity.trackInfoAlbum = metadata.album;
	            this.activity.trackInfoYear = metadata.year;
	        } else {
	            this.activity.trackInfoArtist = "";
	            this.activity.trackInfoAlbum = "";
	            this.activity.trackInfoYear = "";
	        }
	        this.activity.trackInfoShoutcast = "";
	        this.activity.trackInfoDescription = this.item.description;
	        this.activity.showingTrackInfo = true;
	        this.activity.showDialog(TRACK_INFO_DIALOG);
	        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	    }
	}

	/**
	 * Shows only the item's own title and description after the spinner, with every metadata field
	 * emptied.
	 */
	final class Audio179745$18 implements Runnable {
	    final Audio179745 activity;
	    final AudioItem item;

	    Audio179745$18(Audio179745 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void run() {
	        this.activity.removeDialog(SPINNER_DIALOG);
	        this.activity.trackInfoTitle = this.item.title;
	        this.activity.trackInfoArtist = "";
	        this.activity.trackInfoAlbum = "";
	        this.activity.trackInfoYear = "";
	        this.activity.trackInfoShoutcast = "";
	        this.activity.trackInfoDescription = this.item.description;
	        this.activity.showingTrackInfo = true;
	        this.activity.showDialog(TRACK_INFO_DIALOG);
	        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	/**
	 * Removes the spinner and shows a toast in place of the info dialog.
	 */
	final class Audio179745$19 implements Runnable {
	    final Audio179745 activity;

	    Audio179745$19(Audio179745 activity) {
	        this.activity = activity;
	    }

	    @Override
	    public final void run() {
	        this.activity.removeDialog(SPINNER_DIALOG);
	        // Dialog 3 is removed first so the message is not hidden behind it.
	        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
