/*
 * Shows a fixed playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The playlist
 * either comes from Audio179809_PlaylistManager or, when the track resources are not expandable,
 * is built directly from resource arrays in onCreate. Audio179809_PlaylistManager is started with
 * LOAD, SAVE or EXPAND intents, and its results come back as broadcasts to
 * PlaylistManagerReceiver; a NOT_LOADED result triggers an expand. Playback state reaches the UI
 * through AudioServiceReceiver broadcasts and the self-rescheduling mProgressUpdater, while
 * shuffle and repeat modes persist in SharedPreferences. onStart binds the service and registers
 * the receivers, and onStop unbinds and unregisters them. Per-track context menu actions set a
 * track as a ringtone, notification or alarm sound after permission checks, share a label, or
 * fetch track details into a managed dialog.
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
 * Implements View.OnClickListener for the control buttons wired in onCreate, and the two
 * PlaylistAdapter listener interfaces for row taps and row context menus; refreshTrackList passes
 * this activity to the adapter in those roles.
 */
public class Audio179809 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Shared by every instance of the activity; shouldShowAds asks it whether ads are enabled for
     * the key "none".
     */
    private static AdHelper sAdHelper = new AdHelper();

    /**
     * Background of the music controls bar; set only when applyThemeColors(background, accent)
     * receives a background other than -1.
     */
    private int mBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with R.string.no_track to decide whether a stop should blank the
     * title.
     */
    private String mStatusText;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean mRetainingInstance;

    /**
     * True when the track resources describe an expandable playlist; onRestart then reloads or
     * re-expands, and onStop saves the playlist. It survives recreation through the
     * "PlaylistIsExpandable" bundle key.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0 and clears the
     * flag; onCreate sets it to false.
     */
    private boolean mNeedsPlaylistUpdate;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader mPlaylistLoadTask;

    /**
     * Playlist shown in the list; onServiceConnected may swap it for the service's own instance,
     * so both then work on one object.
     */
    private Playlist mPlaylist;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;

    /**
     * mShowingTrackInfo and the mTrackInfo* strings hold what TRACK_INFO_DIALOG displays;
     * onPrepareDialog reads them, onSaveInstanceState writes them and onCreate reads them back, so
     * the dialog content survives recreation.
     */
    boolean mShowingTrackInfo;
    View mTrackInfoView;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoDescription;
    String mTrackInfoShoutcast;
    /**
     * Background lookup that will fill the track info dialog; cancelled when its progress dialog
     * is cancelled and in onDestroy.
     */
    Cancellable mTrackInfoTask;
    /**
     * Item whose details are being fetched; saved as the "GettingTrackInfo" parcelable so a
     * recreated activity knows a lookup was underway.
     */
    AudioItem mPendingTrackInfoItem;
    /**
     * Vertical scroll of the dialog's description; captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int mTrackInfoScrollY;
    /**
     * Written by TrackMetadataCallback.onMetadataError and read by isNewInvalidUrl; volatile makes
     * a write from one thread visible to reads on another.
     */
    volatile String mLastInvalidInfoUrl;

    /**
     * Looked up lazily from R.id.play and R.id.pause; updatePlayPauseButtons keeps one of the two
     * visible and the other gone.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType mPlaybackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new status replaces the text of the previous one instead of
     * queuing another toast.
     */
    private Toast mToast = null;
    /**
     * Both colours are replaced by applyThemeColors(-1) at the end of onCreate.
     */
    private int mAccentColor = -536870913;
    private int mDimColor = -536870913;
    /**
     * mServiceBound is set on connection and cleared on disconnect or unbind; mServiceBinding
     * marks a bind request in flight and stays true until onStop, and onStart binds only when both
     * are false.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;
    /**
     * With these defaults onCreateItemContextMenu adds only the share and track info entries, and
     * the ringtone, notification and alarm branches of onContextItemSelected do nothing.
     */
    private boolean mRingtoneAllowed = false;
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    private boolean mShareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-shown action; otherwise the
     * item is removed.
     */
    private boolean mShowShareAction = true;
    /**
     * Flipped by each tick of mBlinker so the current-time text alternates between visible and
     * invisible.
     */
    private boolean mBlinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; showTrackInfo and the track
     * info error paths post their UI work through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int mDisplayRotationValue = -1;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu, or null when that action is removed; the
     * progress indicator is shown by swapping its action view.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Records a progress request made before the menu existed so onCreateOptionsMenu can apply it;
     * saved across recreation.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; set in onCreate when the playlist
     * is expandable.
     */
    private boolean mNeedRefreshAction;
    /**
     * Passed to AdsConfig.getAppName when a share label is empty and the app name is used instead.
     */
    int mAppNameId = -1;
    /**
     * Request remembered across the permission dialogs and the system settings screen: the type is
     * 1 ringtone, 2 notification or 3 alarm, the position is a playlist index, and -1 in both
     * means nothing is pending.
     */
    private int mPendingRingtoneType = -1;
    private int mPendingTrackPosition = -1;

    /**
     * Preferences file for the shuffle and repeat modes; the list position and player state go to
     * the separate getPreferences file instead.
     */
    private static final String APP_PREFERENCES = "com.mivorio.dev531164.app555919.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Kept apart from the permission request codes 1 to 3 so onActivityResult only reacts to the
     * write-settings screen.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;


    /**
     * Builds the share text "title (artist, album, year)" from whichever parts are non-empty, plus
     * the URI for remote items, then wraps it in R.string.listening_to. With a null item the
     * wrapped label is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if ( item != null ) {
            String text = item.title;
            if ( text != null && text.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is present;
                // otherwise the bare title is used.
                if ( haveArtist || haveAlbum || haveYear ) {
                    label = text + " (";
                    // Artist leads, then album and year follow with commas; without an artist the
                    // album leads, and the year stands alone when it is the only part.
                    if ( haveArtist ) {
                        label += artist;
                        if ( haveAlbum ) {
                            label += ", " + album;
                        }
                        if ( haveYear ) {
                            label += ", " + year;
                        }
                    }
                    else if ( haveAlbum ) {
                        label += album;
                        if ( haveYear ) {
                            label += ", " + year;
                        }
                    }
                    else if ( haveYear ) {
                        label += year;
                    }
                    // For example title "Song", artist "A", no album and year "1999" gives "Song
                    // (A, 1999)".
                    text = label + ")";
                }
                label = text;
                // Remote items also carry their URI, separated by a space, e.g. "Song (A, 1999)
                // http-uri".
                if ( item.isRemote() ) {
                    if ( text.length() > 0 ) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else {
                // With no title the URI alone is used; if that is empty too, the label stays "".
                text = item.uri;
                if ( text != null && text.length() > 0 ) {
                    label = item.uri;
                }
            }
        }
        // The label fills the R.string.listening_to format, so callers get a full sentence rather
        // than the bare label.
        return getString(R.string.listening_to, label);
    }


    /**
     * Asks Audio179809_PlaylistManager to load the saved JSON playlist, passing stale as the
     * maximum age in milliseconds; the answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long stale) {
        final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.action.LOAD", null, this, Audio179809_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179809_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", stale);
        startService(intent);
    }


    /**
     * Entry point for TrackMetadataCallback once stream metadata arrives, and for the no-fetch
     * path in onPrepareDialog. It clears the task and pending item first so a later
     * onSaveInstanceState does not store a finished lookup, then does all dialog work in a
     * runnable posted to mHandler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        mTrackInfoTask = null;
        mPendingTrackInfoItem = null;
        if ( mHandler != null ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // rebuilds it and its cancel listener.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // The shared TrackMetadata.empty() instance counts as no metadata;
                    // onPrepareDialog passes exactly that instance when it skips a fetch.
                    if ( metadata != null && metadata != TrackMetadata.empty() ) {
                        final String crlf = System.getProperty("line.separator");
                        if ( metadata.getSongTitle().length() > 0 ) {
                            // The song title goes two line separators below the item title, e.g.
                            // "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                            mTrackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        }
                        else {
                            mTrackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow on separate lines.
                        String status = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        mTrackInfoShoutcast = status + crlf +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so onPrepareDialog hides those
                    // three sections.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    // A fresh dialog opens at the top of its description.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label depends on whether the URI differs from the last URI
                    // recorded by onMetadataError.
                    if ( isNewInvalidUrl(item.uri) ) {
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
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with the dim colour;
     * SHUFFLE only retints with the accent colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( indicator != null ) {
            switch ( mode ) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mDimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mDimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and
     * preferences, then shows status as a toast when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String status) {
        if ( mPlaylist != null ) {
            mPlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if ( mAudioService != null ) {
            servicePlaylist = mAudioService.getPlaylist();
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // The service's list is reshuffled only when its order differs from the local one;
                // when onServiceConnected has made them one object, the shuffle just done on
                // mPlaylist already applies.
                if ( mPlaylist == null || !servicePlaylist.hasSameOrder(mPlaylist) ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored by enum name under PLAYLIST_MODE; loadShuffleMode turns it back with valueOf.
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a loadShuffleMode right after sees the new
                // value.
                editor.commit();
            }
        }
        // Options menu callers pass null, so only the toolbar toggle announces the change.
        if ( status != null && status.length() > 0 ) {
            showToast(status);
        }
    }


    /**
     * OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon
     * in the accent colour, and ALL_TRACKS shows the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( indicator != null ) {
            switch ( mode ) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mDimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mDimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies a repeat mode to the service through its setter and to the local playlist field,
     * then updates the indicator, stores the name under REPEAT_MODE and toasts a non-empty status.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String status) {
        if ( mAudioService != null ) {
            mAudioService.setRepeatMode(mode);
        }
        if ( mPlaylist != null ) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ( status != null && status.length() > 0 ) {
            showToast(status);
        }
    }


    /**
     * Its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }


    /**
     * Registered in onStart for the state, position, now-playing text, track and error broadcasts,
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts from the service are dropped unless this activity's playlist is the one
            // being played.
            if ( !isPlaylistActive() ) {
                // we are showing a different playlist than the one being played
            }
            else {
                if ( "com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action) ) {
                    final String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    if ( state == null ) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch ( playbackState ) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops any blink with the time made visible, and resets the seek bar and
                        // clock to 0:00.
                        case Preparing:
                            if ( mAudioService != null ) {
                                setTrackTitle(mAudioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ( mBlinker != null && mCurrentTimeView != null ) {
                                mBlinker.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( mSeekBar != null ) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing reloads duration and position through updatePlaybackUi,
                            // which also starts the one-second progress polling.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ( mBlinker != null && mCurrentTimeView != null ) {
                                mBlinker.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the pause state visible by blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if ( mBlinker != null ) {
                                mBlinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop nulls mSeekBar, so it is looked up again before being reset.
                            if ( mSeekBar == null ) {
                                mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if ( mSeekBar != null ) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ( mBlinker != null && mCurrentTimeView != null ) {
                                mBlinker.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows R.string.no_track, so a
                            // stopped player does not keep showing the old track name.
                            if ( mStatusText != null && !mStatusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitle("");    // stop the scrolling text
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws all rows so their per-track state matches the
                    // service; this relies on mRecyclerView being set in onCreate.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action) ) {
                    if ( mSeekBar != null ) {
                        // The position extra defaults to 0; it drives both the seek bar and the
                        // formatted clock.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ( "com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows R.string.no_track; a non-empty text arriving
                    // while the service is stopped is blanked unless the title already reads
                    // R.string.no_track.
                    if ( text == null || text.length() == 0 ) {
                        text = getString(R.string.no_track);
                    }
                    else if ( mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if ( mStatusText != null && !mStatusText.equals(getString(R.string.no_track)) ) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ( "com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action) ) {
                    // nothing to do for this broadcast
                }
                else if ( "com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action) ) {
                    // The error message replaces the title; a missing message leaves the title
                    // alone.
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if ( text != null ) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }


    // Scans through all of the tracks in our playlist and updates the cache status
    // of each to match the cache preferences and the state of the audio service.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Audio179809 activity;

        /**
         * Walks every track, fixes cache entries whose state no longer matches the files or the
         * player, and returns a Boolean saying whether any entry was changed; onPostExecute
         * redraws the list only in that case.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if ( activity.mPlaylist == null ||  activity.mCacheService == null ) {
                // nothing to scan
            }
            else {
                // When caching is disabled, fileExists stays false below, so every entry marked
                // saved is unmarked.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if ( activity.mAudioService != null ) {
                    // Only when the service plays this same playlist is its current item compared
                    // against each track; otherwise AudioItem.empty() is used.
                    boolean playlistPlaying = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
                    AudioItem playingItem = playlistPlaying ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    final int tracks = activity.mPlaylist.size();
                    for ( int i = 0; i < tracks; i++ ) {
                        // onStop cancels the task, and this check ends the scan at the next track.
                        if ( isCancelled() ) {
                            break;
                        }
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }
                        final String url = item.uri;
                        final boolean isCurrentItem = item.matches(playingItem);
                        if ( activity.mCacheService.contains(url) ) {
                            final CacheItem ci = activity.mCacheService.getItem(url);
                            // An entry marked saved whose file is not at the cache path, or whose
                            // URL is empty, is marked unsaved and counts as a change.
                            if ( ci.saved ) {
                                // an item marked cached whose file is gone is no longer cached
                                boolean fileExists = false;
                                if (  keepCached && activity.mCacheService != null &&
                                      url != null && url.length() > 0 ) {
                                    fileExists = new File(activity.mCacheService.getPath(url)).exists();
                                }
                                if ( !fileExists ) {
                                    activity.mCacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                            final CacheItem.CacheState cacheState = ci.state;
                            // Queued downloads resume only when auto download is on and the track
                            // is downloadable and not a live stream; this branch never sets
                            // changed.
                            if ( resumeQueued && cacheState == CacheItem.CacheState.QUEUED ) {
                                // resume queued downloads
                                if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    activity.mCacheService.download(item.uri, false, false);
                                }
                            }
                            else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
                                if ( !playlistPlaying || !isCurrentItem ) {
                                    activity.mCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // update the current item based on what the audio service is doing
                        if ( playlistPlaying && isCurrentItem ) {
                            if ( activity.mAudioService.isPlaying() ) {
                                if ( activity.mAudioService.isStreaming() ) {
                                    activity.mCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.mCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if ( activity.mAudioService.isPaused() ) {
                                activity.mCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // without the audio service there is no current item,
                    // so only the cached flags are checked
                    final int tracks = activity.mPlaylist.size();
                    for ( int i = 0; i < tracks; i++ ) {
                        if ( isCancelled() ) {
                            break;
                        }
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }
                        final String url = item.uri;
                        if ( activity.mCacheService.contains(url) ) {
                            final CacheItem ci = activity.mCacheService.getItem(url);
                            if ( ci.saved ) {
                                boolean fileExists = false;
                                if (  keepCached && activity.mCacheService != null &&
                                        url != null && url.length() > 0 ) {
                                    fileExists = new File(activity.mCacheService.getPath(url)).exists();
                                }
                                if ( !fileExists ) {
                                    activity.mCacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask is used raw, so the flag is boxed as an Object for onPostExecute to cast
            // back.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object ret) {
            Boolean changed = (Boolean) ret;
            if ( !isCancelled() && changed ) {
                if ( activity.mRecyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }


    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel)
            .create().show();
    }


    /**
     * True only when the service is bound, a local playlist exists and the service's playlist
     * isSameAs it; the broadcast handler, seeking and prev/next all depend on this.
     */
    private boolean isPlaylistActive() {
        return  mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }


    /**
     * hideButton true with this playlist active shows pause and hides play; anything else shows
     * play. For example, if the service is playing a different playlist, play stays visible even
     * while audio runs.
     */
    private void updatePlayPauseButtons(final boolean hideButton) {
        final boolean activeFlag = hideButton && isPlaylistActive();
        if ( mPlayButton == null ) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if ( mPlayButton != null ) {
            if ( activeFlag ) {
                mPlayButton.setVisibility(View.GONE);
            }
            else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if ( mPauseButton == null ) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( mPauseButton != null ) {
            if ( activeFlag ) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * True when url is non-null and differs from the last URL recorded by onMetadataError; a null
     * url gives false. For example last "a" and url "b" gives true, url "a" gives false.
     */
    private boolean isNewInvalidUrl(String url) {
        return url != null && !url.equals(mLastInvalidInfoUrl);
    }


    /**
     * Records the pending request, then with storage permission granted maps type 1, 2 or 3 to the
     * RingtoneManager type and clears the pending fields; without it, it shows a rationale dialog
     * or asks directly. The type is used as the permission request code so
     * onRequestPermissionsResult can map it back.
     */
    private void handleStoragePermission(final int type, final int trackPosition) {
        mPendingRingtoneType = type;
        mPendingTrackPosition = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( permissionCheck == PackageManager.PERMISSION_GRANTED ) {
            switch ( type ) {
                case 1:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPendingRingtoneType = -1;
            mPendingTrackPosition = -1;
        }
        else {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type doubles as the request code, matching the
                                    // direct request at the end of the method.
                                    ActivityCompat.requestPermissions(Audio179809.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any button other than OK, drops the pending
                                    // request.
                                    mPendingRingtoneType = -1;
                                    mPendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            mPendingRingtoneType = -1;
                            mPendingTrackPosition = -1;
                        }
                    });
            }
            else {
                // The request code is the type (1, 2 or 3) and is decoded in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }


    /**
     * Hands playlist to the service, first moving its current index to the track the service is
     * playing when both lists are the same. It returns early, leaving the service's list alone,
     * when the service plays a list that neither matches mPlaylist nor isSameAs the new one.
     */
    private void syncPlaylistWithService(final Playlist playlist) {
        if ( mAudioService != null && playlist != null ) {
            final Playlist playing = mAudioService.getPlaylist();
            if ( playing != null ) {
                Playlist.prepare();
                // Callers assign mPlaylist before calling, so this compares the service's list
                // with the new playlist itself.
                if ( !playing.matches(mPlaylist) ) {
                    if ( !playing.isSameAs(playlist) ) {
                        return;
                    }
                    // make the current index of the new playlist match the track the service is playing
                    int index = playing.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item,
                    // then by URI. For example, if the current track sits at index 3 in the new
                    // list, the new list's index becomes 3.
                    if ( index == -1 || !AudioItem.areSame(playing.getItem(index), mAudioService.getCurrentItem()) ) {
                        AudioItem item = mAudioService.getCurrentItem();
                        if ( item != null ) {
                            index = playlist.indexOf(item);
                            if ( index == -1 ) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A not-found index (-1) leaves the new list's current index unchanged.
                    if ( playlist.isValidIndex(index) ) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show it straight away.
                playlist.playerState = mAudioService.getState();
            }
            // Reached when the service has no playlist, or its list matches or isSameAs the new
            // one; the retry count restarts for the new list.
            mAudioService.setPlaylist(playlist);
            mAudioService.retryCount = 0;
        }
    }


    /**
     * Null or empty status shows nothing; otherwise the reused toast is retexted and shown again.
     */
    private void showToast(String status) {
        if ( status != null && status.length() > 0 ) {
            if ( mToast == null ) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( mToast != null ) {
                mToast.setText(status);
                mToast.show();
            }
        }
    }


    /**
     * Records the pending request and asks the user to allow system settings writes; OK opens the
     * system screen for this package, and onActivityResult with SETTINGS_REQUEST_CODE resumes or
     * drops the request. Declining or cancelling clears it at once.
     */
    private void requestWriteSettings(final int type, final int trackPosition) {
        mPendingRingtoneType = type;
        mPendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRingtoneType = -1;
                                mPendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mPendingRingtoneType = -1;
                        mPendingTrackPosition = -1;
                    }
                });
    }


    /**
     * Looks the view up lazily; the text is dropped when the layout has no time_total view.
     */
    private void setTotalTimeText(String text) {
        if ( mTotalTimeView == null ) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( mTotalTimeView != null ) {
            mTotalTimeView.setText(text);
        }
    }


    /**
     * Chooses the accent (the toolbar theme's text colour when accent is -1) and a dim colour
     * derived from it, then tints the controls: accent for play, pause, prev, next, title and both
     * clocks, dim for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int accent) {
        if ( accent == -1 ) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme without a toolbar theme attribute keeps the previous accent colour.
            if ( toolbarTheme != 0 ) {
                mAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            mAccentColor = accent;
        }
        // The dim colour starts equal to the accent so it has a value even without a toolbar
        // theme.
        mDimColor = mAccentColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( theme != 0 ) {
            mDimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), mAccentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if ( play != null ) {
            play.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if ( pause != null ) {
            pause.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if ( title != null ) {
            title.setTextColor(mAccentColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if ( current != null ) {
            current.setTextColor(mAccentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if ( next != null ) {
            next.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffle != null ) {
            shuffle.setColorFilter(mDimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeat != null ) {
            repeat.setColorFilter(mDimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if ( total != null ) {
            total.setTextColor(mAccentColor);
        }
    }


    /**
     * Sets track index as the given RingtoneManager sound type by starting SetRingtoneService,
     * after checking that external storage is mounted, the playlist and item exist, the item is
     * not a live stream, and, for a ringtone, that the device has telephony. Each failed check
     * shows its own long toast.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( mPlaylist != null ) {
                AudioItem item = null;
                if ( mPlaylist.isValidIndex(index) ) {
                    item = mPlaylist.getItem(index);
                }
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        // getSoundTypeName throws for types other than the three RingtoneManager
                        // constants; every caller passes one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type; its
                        // outcome is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Looks the view up lazily; the same view is blinked by mBlinker and must stay cached for the
     * blink to reach it.
     */
    private void setCurrentTimeText(String text) {
        if ( mCurrentTimeView == null ) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( mCurrentTimeView != null ) {
            mCurrentTimeView.setText(text);
        }
    }


    /**
     * Makes index current locally, then asks the service to play it. It does nothing when the
     * adapter has no item at index or the service is not bound.
     */
    private void playTrack(final int index) {
        if ( mPlaylist != null ) {
            mPlaylist.setCurrentIndex(index);
        }
        // The cast relies on refreshTrackList having set a PlaylistAdapter; the item comes from
        // the adapter rather than the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) {
            item = adapter.getItem(index);
        }
        if ( item != null ) {
            if ( mAudioService != null ) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.retryCount = 0;
                mAudioService.setAutoPlay(false);

                // The play intent carries the index as TRACK_INDEX; autoplay is turned off before
                // starting.
                Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the cached title view makes updatePlaybackUi call setTrackTitle with the
                // service's now-playing text.
                mTrackTitleView = null;
                // When no binding exists yet, the same intent binds the service and
                // onServiceConnected later refreshes the UI.
                if ( !mServiceBound ) {
                    mServiceBinding = true;
                    bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }


    /**
     * mStatusText is updated even when the view is missing, so saved state and the stop logic
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        mStatusText = text;
        if ( mTrackTitleView == null ) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( mTrackTitleView != null ) {
            mTrackTitleView.setText(text);
        }
    }


    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String name;
        switch ( soundType ) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }


    /**
     * Builds an empty playlist carrying the saved shuffle and repeat modes and passes it to
     * Audio179809_PlaylistManager through its static setter, then sends the track resource ids so
     * the manager fills and saves it. The result returns as PLAYLIST_EXPANDED or ERROR, and both
     * paths hide the progress indicator this method shows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179809_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio179809/playlist_555919_531164_179809";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        final Playlist.ShuffleMode mode = loadShuffleMode();
        builder.shuffleMode = mode;
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        builder.repeatMode = repeatMode;
        builder.activityClassName = this.getClass().getName();
        final Playlist playlist = builder.build();

        // the playlist is handed over directly instead of being put in the intent
        Audio179809_PlaylistManager.setPlaylist(playlist);

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179809_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179809_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179809_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179809_track_types);

        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179809_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgressIndicator();
    }


    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, restores the list
     * position saved by savePlaybackState, and then serves a pending update. Track 0 starts when
     * the service is stopped, or paused on a different playlist.
     */
    private void refreshTrackList() {
        if ( mRecyclerView != null ) {
            if ( mRecyclerView.getAdapter() == null ) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio179809);
                mRecyclerView.setAdapter(adapter);
            }
            else {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if ( adapter != null ) {
                    ((PlaylistAdapter) adapter).setPlaylist(mPlaylist);
                }
            }
            // reload the list view position from preferences
            final android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null ) {
                // The saved position defaults to 0, so a first run shows the top of the list.
                int index = prefs.getInt("listIndex", 0);
                if ( mLayoutManager != null ) {
                    mLayoutManager.scrollToPosition(index);
                }
            }
            if ( mNeedsPlaylistUpdate && mPlaylist != null && mAudioService != null ) {
                boolean samePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (  mAudioService.isStopped() || (mAudioService.isPaused() && !samePlaylist) ) {
                    playTrack(0);
                }
                mNeedsPlaylistUpdate = false;
            }
        }
    }


    /**
     * Reads the stored repeat mode, OFF when nothing is stored; the fallbacks to the playlist, the
     * service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if ( mode == null ) {
            if ( mPlaylist != null ) {
                mode = mPlaylist.repeatMode;
            }
            else if ( mAudioService != null ) {
                mode = mAudioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * Reads the stored shuffle mode, SEQUENTIAL when nothing is stored; the fallbacks to the
     * playlist, the service and SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( mode == null ) {
            if ( mPlaylist != null ) {
                mode = mPlaylist.shuffleMode;
            }
            else if ( mAudioService != null ) {
                mode = mAudioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Saves the list position for refreshTrackList and, with a playlist, its player state name and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        // save the list view position
        if ( mLayoutManager != null ) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            // No fully visible row gives -1, which is stored as 0 so the restore scroll stays in
            // range.
            if ( index == -1 ) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor e = prefs.edit();
                if ( e != null ) {
                    e.putInt("listIndex", index);

                    if ( mPlaylist != null ) {
                        e.putString("playerState", mPlaylist.playerState.name());
                        int playerItem = mPlaylist.getCurrentIndex();
                        e.putInt("currentTrack", playerItem);
                    }
                    e.commit();
                }
            }
        }
    }


    /**
     * On connection it keeps the cache service, marks it bound and calls requestPlay with the
     * cache file name; on disconnection it clears the flag and mPlaylistLoadTask.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            mCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
            mCacheBound = true;

            mCacheService.requestPlay("Audio179809_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            mCacheBound = false;
            mPlaylistLoadTask = null;
        }
    };


    private AudioCacheService mCacheService;
    private boolean mCacheBound;
    private CacheStatusTask mCacheStatusTask;

    /**
     * On connection it adopts the service, refreshes the UI, blinks the clock if paused, and
     * reconciles playlists: a service without tracks receives the local list, while a service
     * already playing this playlist lends its own instance to the activity and the adapter. A
     * pending update then starts track 0, and the indicators are redrawn from preferences.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            mAudioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
            mServiceBound = true;

            updatePlaybackUi();
            if ( mAudioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( mBlinker != null ) {
                    mBlinker.start();
                }
            }

            if ( mPlaylist != null && mAudioService != null ) {
                Playlist newPlaylist = mAudioService.getPlaylist();
                if ( newPlaylist == null || newPlaylist.size() == 0 ) {
                    // the service has no usable playlist, so give it ours
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);
                }
                else if ( mPlaylist.isSameAs(newPlaylist) ) { // is this playlist the same as one the audio service is using?
                    mPlaylist = newPlaylist;    // use the service's playlist instead of ours
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);

                    // The adapter must show the same object the service advances, otherwise row
                    // highlights would follow the discarded list.
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                if ( mNeedsPlaylistUpdate ) {
                    playTrack(0);
                    mNeedsPlaylistUpdate = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; mAudioService keeps its last reference until onDestroy.
            mServiceBound = false;
        }
    };


    private AudioService mAudioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;


    /**
     * Refreshes the seek bar, clocks, title and buttons from the service. The bar is disabled when
     * the service is missing or plays another playlist; a prepared track gets its duration as the
     * maximum, and a playing one starts mProgressUpdater one second later.
     */
    private void updatePlaybackUi() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( mSeekBar != null ) {
            if ( mAudioService == null || !isPlaylistActive() ) {
                mSeekBar.setEnabled(false);
            }
            else {
                mSeekBar.setEnabled(true);
                if ( mAudioService.isPrepared() ) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    if (mTrackTitleView == null) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getPosition();
                    // A position of -1 shows as 0:00 with the bar at the start.
                    if ( position != -1 ) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int length = mAudioService.getDuration();
                    // A duration of -1 shows the total as 0:00.
                    if ( length != -1 ) {
                        setTotalTimeText(TimeFormatter.format(length));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // keep the progress updated while playing
                    if ( mAudioService.isPlaying() ) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }
                // A new listener is installed on every refresh; it replaces the previous one.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, so the setProgress calls from the updater and
                        // broadcasts do not seek back into the track; the clock follows the drag
                        // even when the service plays another playlist.
                        if ( fromTouch && mAudioService != null ) {
                            if ( isPlaylistActive() ) {
                                mAudioService.seekTo(progress);
                            }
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
                // Shows pause while the service is playing, play otherwise.
                updatePlayPauseButtons(mAudioService.isPlaying());
            }
        }
    }


    /**
     * Registered in onStart for the ringtone set and error broadcasts; both branches are empty, so
     * neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if ( "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }


    /**
     * Each tick toggles the current-time text between visible and invisible, producing the paused
     * blink; every stop site also forces it visible in case a tick left it hidden.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( mCurrentTimeView != null ) {
                if ( mBlinkVisible ) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    private SeekBar mSeekBar;

    /**
     * Copies the service position to the seek bar and clock, then reposts itself after 1000 ms
     * while the service is playing. The loop ends when playback stops or pauses, or when onStop
     * has nulled mSeekBar.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( mAudioService != null ) {
                if ( mSeekBar != null ) {
                    int position = mAudioService.getPosition();
                    if ( position != -1 ) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedule the next update
                    if ( mAudioService.isPlaying() ) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is synced to the service, a NOT_LOADED result starts an expand, and an expand error
     * hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Worked out before mPlaylist is replaced: true when the service has no playlist
                // or is playing the old local one, so it should switch to the new list.
                boolean serviceUpdated = (mAudioService != null) &&
                        ((mAudioService.getPlaylist() == null) || (mAudioService.getPlaylist().isSameAs(mPlaylist)));
                // The modes come from preferences, so a reloaded list keeps the user's latest
                // choices.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio179809_PlaylistManager.getPlaylist();
                if ( loaded != null ) {
                    // update the repeat and playlist modes for the new playlist
                    mPlaylist = loaded;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(mPlaylist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // After a load the playlist is written back through savePlaylist.
                    savePlaylist();
                    if ( serviceUpdated ) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the blink when the service is paused on this playlist, matching
                    // what onServiceConnected does.
                    if ( mAudioService != null && isPlaylistActive() ) {
                        if ( mAudioService.getState() == AudioService.PlaybackState.Paused ) {
                            if ( mBlinker != null ) {
                                mBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
            }
            else if ( "com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean serviceUpdated = (mAudioService != null) &&
                        ((mAudioService.getPlaylist() == null) || (mAudioService.getPlaylist().isSameAs(mPlaylist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio179809_PlaylistManager.getPlaylist();
                if ( expanded != null ) {
                    // update the repeat and playlist modes for the new playlist
                    mPlaylist = expanded;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(mPlaylist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if ( serviceUpdated ) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                }
                // Hidden whether or not a playlist came back, so a null result cannot leave the
                // spinner running.
                hideProgressIndicator();
            }
            else if ( "com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if ( "com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String temp = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if ( temp != null ) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs a
                    // reaction because only expanding shows progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch ( status ) {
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
     * Hands mPlaylist to the manager through its static setter, then asks it to write
     * Audio179809_playlist.json; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.action.SAVE", null, this, Audio179809_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179809_playlist.json");
        Audio179809_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }


    /**
     * Replaces the refresh action with an indeterminate progress view, or, before the menu exists,
     * sets a flag that onCreateOptionsMenu turns into the same call.
     */
    private void showProgressIndicator() {
        if ( mRefreshMenuItem != null ) {
            MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenReady = false;
        }
        else {
            // the menu isn't ready yet; show the progress once it is
            mStartProgressWhenReady = true;
        }
    }


    /**
     * Restores the refresh action and drops any deferred request, so a later menu build does not
     * show progress.
     */
    private void hideProgressIndicator() {
        if ( mRefreshMenuItem != null ) {
            MenuItemCompat.setActionView(mRefreshMenuItem, null);
        }
        mStartProgressWhenReady = false;
    }


    /**
     * Theme hook from MivorioActivity: a background other than -1 colours the controls bar, and
     * the accent always goes on to applyThemeColors(accent).
     */
    @Override
    protected void applyThemeColors(int background, int accent) {
        if ( background != -1 ) {
            mBackgroundColor = background;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if ( ll != null ) {
                ll.setBackgroundColor(mBackgroundColor);
            }
        }
        applyThemeColors(accent);
    }


    /**
     * The menu item id is the track index and the group id is the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected decodes. An
     * out-of-range index adds nothing, and a null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if ( mPlaylist != null && mPlaylist.isValidIndex(itemIndex) ) {
            AudioItem item = mPlaylist.getItem(itemIndex);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( mRingtoneAllowed ) {
                // The ringtone entry is offered only on devices with telephony, matching the check
                // in setTrackAsSound.
                if ( hasTelephony() ) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if ( mNotificationAllowed ) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( mAlarmAllowed ) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( mShareAllowed ) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Before API 23 no runtime grant exists for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= 23 ) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * A missing telephony service counts as having telephony; PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true: tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTitle() {
        return "Audio";
    }


    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if ( index >= 0 ) {
            playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio179809");
        }
    }


    @Override
    protected boolean shouldShowAds() {
        return sAdHelper.isEnabled(this, "none");
    }


    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Returning from the write-settings screen resumes the pending request through
     * handleStoragePermission when the grant was given, which may still ask for storage
     * permission, and drops it otherwise; the superclass sees every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch ( requestCode ) {
            case SETTINGS_REQUEST_CODE: {
                if ( canWriteSettings() ) {
                    if ( mPendingRingtoneType != -1 && mPendingTrackPosition != -1 ) {
                        handleStoragePermission(mPendingRingtoneType, mPendingTrackPosition);
                    }
                }
                else {
                    mPendingRingtoneType = -1;
                    mPendingTrackPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Play hands the local playlist to the service and starts its current index, or 0 without a
     * playlist; pause and stop just send the service intent. Prev and next go to the service when
     * this playlist is active and otherwise only move the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if ( view != null ) {
            final int id = view.getId();
            if ( id == R.id.play ) {
                if ( mAudioService != null ) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179809");
                }
            }
            else if ( id == R.id.pause ) {
                if ( mAudioService != null ) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            }
            else if ( id == R.id.stop ) {
                if ( mAudioService != null ) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            }
            else if ( id == R.id.prev ) {
                if ( isPlaylistActive() ) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                }
                else if ( mPlaylist != null ) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next ) {
                if ( isPlaylistActive() ) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                }
                else if ( mPlaylist != null ) {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if ( id == R.id.indicator_shuffle ) {
                // The toggle reads the stored mode rather than the playlist's field, so it follows
                // what was last saved.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat ) {
                // OFF -> ONE_TRACK -> ALL_TRACKS -> OFF...
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch ( repeatMode ) {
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
     * Dispatches actions by group id with the item id as the track index. Handled groups return
     * true even when their action is switched off or has nothing to act on; unknown groups and an
     * index of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the menu item id holds the track index
        final int index = item.getItemId();
        if ( index != -1 ) {
            switch ( item.getGroupId() ) {
                case 1: // ringtone
                    if ( mRingtoneAllowed ) {
                        // The write-settings grant is checked first; handleStoragePermission then
                        // checks storage, and the track is set only after both pass.
                        if ( canWriteSettings() ) {
                            handleStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    return true;
                case 2: // notification sound
                    if ( mNotificationAllowed ) {
                        if ( canWriteSettings() ) {
                            handleStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    return true;
                case 3: // alarm sound
                    if ( mAlarmAllowed ) {
                        if ( canWriteSettings() ) {
                            handleStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    return true;
                case 4: // share
                    if ( mShareAllowed ) {
                        Intent intent = null;
                        if ( mPlaylist != null ) {
                            AudioItem trackInfo = mPlaylist.getItem(index);
                            if ( trackInfo != null ) {
                                // If the label comes back empty, the app name is used in the
                                // listening_to sentence instead.
                                String message = buildTrackLabel(trackInfo);
                                if ( message.length() == 0 ) {
                                    message = getString(R.string.listening_to, AdsConfig.getAppName(this, mAppNameId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( intent != null ) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                case 6: // track info
                    if ( mPlaylist != null ) {
                        AudioItem trackItem = mPlaylist.getItem(index);
                        if ( trackItem != null ) {
                            trackItem.type.isLiveStream();
                            // Only the item is stored here; showDialog triggers onPrepareDialog,
                            // which starts the fetch for it.
                            mPendingTrackInfoItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    return true;
                case 11:    // download and play
                    if ( mPlaylist != null ) {
                        AudioItem trackItem = mPlaylist.getItem(index);
                        if ( trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with the same URI and an AUTOPLAY flag starts it.
                            if ( mCacheService != null ) {
                                mCacheService.download(trackItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179809");
                        }
                    }
                    return true;
                case 12:    // cache file
                    if ( mPlaylist != null ) {
                        AudioItem trackItem = mPlaylist.getItem(index);
                        if ( trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
                            if ( mCacheService != null ) {
                                mCacheService.download(trackItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:    // cancel caching
                    if ( mPlaylist != null && mCacheService != null ) {
                        AudioItem trackItem = mPlaylist.getItem(index);
                        if ( trackItem != null ) {
                            mCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    return true;
                case 14:    // play track
                    playTrack(index);
                    Analytics.logEvent("Audio", "Play", "Audio179809");
                    return true;
                case 15:    // play track
                    playTrack(index);
                    Analytics.logEvent("Audio", "Play", "Audio179809");
                    return true;
                case 16:    // pause this track
                    if ( mAudioService != null && mPlaylist != null ) {
                        // Pause, stop and seek act only when this row is the current track of the
                        // playlist the service is playing.
                        boolean actionApplied = mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index);   // is this the same track?
                        if ( actionApplied ) {
                            mAudioService.retryCount = 0;
                            mAudioService.setAutoPlay(false);

                            startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                        }
                    }
                    return true;
                case 17:    // stop this track
                    if ( mAudioService != null && mPlaylist != null ) {
                        boolean actionApplied = mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index);   // is this the same track?
                        if ( actionApplied ) {
                            mAudioService.retryCount = 0;
                            mAudioService.setAutoPlay(false);

                            startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                        }
                    }
                    return true;
                case 18:    // seek to beginning
                    if ( mAudioService != null && mPlaylist != null ) {
                        boolean changed = false;
                        boolean actionApplied = mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index);   // is this the same track?
                        if ( actionApplied ) {
                            mAudioService.retryCount = 0;
                            mAudioService.setAutoPlay(false);

                            // Besides seeking the player, the cached progress for the URI is
                            // reset; for any other track only the cached progress is reset.
                            mAudioService.seekTo(0);
                            if ( mCacheService != null ) {
                                mCacheService.setItemProgress(mPlaylist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if ( mCacheService != null ) {
                            mCacheService.setItemProgress(mPlaylist.getUri(index), 0);
                            changed = true;
                        }
                        if ( changed ) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:    // remove cached file
                    if ( mPlaylist != null ) {
                        AudioItem trackItem = mPlaylist.getItem(index);
                        if ( trackItem != null ) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the URI does it.
                            if ( mCacheService != null ) {
                                mCacheService.deleteItem(trackItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved dialog and menu
     * state, then obtains a playlist. If the manager is idle, an expandable playlist is requested
     * from it, and otherwise one is built from resources and shown at once; if the manager is
     * busy, only the flags are derived and progress is shown for an expand. Volume, banner,
     * rotation and theme colours follow.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setActivityTitle(R.string.Audio179809_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if ( musicControls != null ) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id set in its own layout.
            musicControls.setInflatedId(android.view.View.NO_ID);
            if ( musicControls.inflate() == null ) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if ( mPlayButton == null ) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if ( mPlayButton != null ) {
            mPlayButton.setOnClickListener(this);
        }

        if ( mPauseButton == null ) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( mPauseButton != null ) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if ( next != null ) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffle != null ) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeat != null ) {
            repeat.setOnClickListener(this);
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Other methods use mRecyclerView without null checks, so the layout must provide
        // R.id.recycler.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        boolean startTrackInfo = false, restoringTrackInfo = false;
        if ( icicle != null ) {
            // The saved flag both drives a fresh load below and restores mShowingTrackInfo.
            startTrackInfo = mShowingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            mLastInvalidInfoUrl = icicle.getString("LastBad7Html");
            mPendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted, which also forces a fresh load
            // below.
            restoringTrackInfo = ( mPendingTrackInfoItem != null );
            mTrackInfoTitle = icicle.getString("TrackInfoTitle");
            mTrackInfoAlbum = icicle.getString("TrackInfoAlbum");
            mTrackInfoArtist = icicle.getString("TrackInfoArtist");
            mTrackInfoYear = icicle.getString("TrackInfoYear");
            mTrackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            mTrackInfoDescription = icicle.getString("TrackInfoDescription");
            mTrackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            mStatusText = icicle.getString("StatusText");
            if ( mStatusText != null ) {
                setTrackTitle(mStatusText);
            }

            mStartProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = icicle.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Pending updates from earlier instances are not carried over.
        mNeedsPlaylistUpdate = false;

        if ( !Audio179809_PlaylistManager.isLoadingOrExpanding(this) ) {
            if ( Playlist.isExpandable(this, R.array.Audio179809_track_types, R.array.Audio179809_track_files) ) {
                mPlaylistExpandable = true;
                mNeedRefreshAction = true;

                // reload immediately when restoring track info, otherwise only when older than a day
                loadPlaylistIfStale((startTrackInfo || restoringTrackInfo) ? 0: ( 1L * 24 * 60 * 60 * 1000 ));
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio179809/playlist_555919_531164_179809";
                final Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio179809_track_files, R.array.Audio179809_track_titles, R.array.Audio179809_track_descriptions, R.array.Audio179809_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                final Playlist.ShuffleMode mode = loadShuffleMode();
                trackBuilder.shuffleMode = mode;
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                trackBuilder.repeatMode = repeatMode;
                trackBuilder.activityClassName = this.getClass().getName();
                // The built playlist is shown at once, without the manager service.
                mPlaylist = trackBuilder.build();

                refreshTrackList();
            }
        }
        else {
            // Without saved state the flags are worked out again; with saved state the values
            // restored above are kept.
            if ( icicle == null ) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio179809_track_types, R.array.Audio179809_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }
            if ( Audio179809_PlaylistManager.isExpanding(this) ) {
                // if a load is active, show our progress
                showProgressIndicator();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            mDisplayRotationValue = display.getRotation();
        }
        // -1 means use the toolbar theme's text colour as the accent.
        applyThemeColors(-1);
    }


    /**
     * Builds the managed dialogs: the track info dialog keeps its view in mTrackInfoView for
     * onPrepareDialog, and both OK and cancel clear mShowingTrackInfo. The progress dialog's
     * cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        switch (id) {
            case TRACK_INFO_DIALOG:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int button) {
                            mShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            mShowingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;

            case TRACK_INFO_PROGRESS_DIALOG:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // cancelling the dialog stops the running track info task
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active task is cancelled; the dialog is removed so the next
                        // request builds it afresh.
                        if ( mTrackInfoTask != null ) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progress;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }


    /**
     * Keeps the share item as an always-shown action or removes it, and keeps the refresh item
     * only when a refresh action is needed, applying any deferred progress request to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( mShowShareAction ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Recording the refresh item here is what lets showProgressIndicator work after the menu
        // exists.
        if ( mNeedRefreshAction ) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if ( mStartProgressWhenReady ) {
                showProgressIndicator();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }


    /**
     * Cancels any track info lookup, stops the blink and drops the service reference; unbinding
     * and receivers were already handled in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ( mTrackInfoTask != null ) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrackInfoItem = null;
        if ( mBlinker != null ) {
            mBlinker.stop();
        }
        mAudioService = null;
    }


    /**
     * Share builds its text from the service's now-playing text and remote URI when a track is
     * prepared, else from the playlist's current item, else from the app name. Refresh saves the
     * list position and re-expands; the shuffle items leave handled false, so the superclass also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch ( item.getItemId() ) {
            case R.id.share:
                String label = "";
                if ( mAudioService != null && mAudioService.isPrepared() ) {
                    final String title = mAudioService.getNowPlayingText();
                    // The R.string.no_track text counts as no title.
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() ) {
                        if ( label.length() > 0 ) {
                            label = label + " ";
                        }
                        label = label + currentItem.uri;
                    }
                }
                else if ( mPlaylist != null && mPlaylist.getCurrentIndex() != -1 ) {
                    label = buildTrackLabel(mPlaylist.getCurrentItem());
                }
                if ( label.length() == 0 ) {
                    label = getString(R.string.listening_to, AdsConfig.getAppName(this, mAppNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if ( mAudioService != null ) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand so refreshTrackList can scroll back
                // to it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179809");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if ( mPlaylist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( mPlaylist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( mPlaylist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the list position survives whatever follows the pause.
        savePlaybackState();
        mRetainingInstance = false;
    }


    /**
     * Runs before each showDialog: the info dialog is filled from the mTrackInfo* fields, and the
     * progress dialog starts the lookup for mPendingTrackInfoItem. Live streams get a metadata
     * fetch unless the URI equals the last one recorded by onMetadataError, assets are read
     * through an asset file descriptor, and other tracks use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch ( id ) {
            case TRACK_INFO_DIALOG:
                if ( mShowingTrackInfo ) {
                    if ( mTrackInfoView != null ) {
                        TextView title = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                        if ( title != null ) {
                            // An empty title falls back to R.string.track_has_no_title.
                            if ( mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ) {
                                title.setText(mTrackInfoTitle);
                            }
                            else {
                                title.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View hr2Line = null;
                        View heading = null;
                        TextView info = null;
                        // artist
                        heading = mTrackInfoView.findViewById(R.id.artist_heading);
                        hr2Line = mTrackInfoView.findViewById(R.id.artist_line);
                        info = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                        if ( mTrackInfoArtist != null && mTrackInfoArtist.length() > 0 ) {
                            if ( heading != null ) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.VISIBLE);
                            }
                            if ( info != null ) {
                                info.setText(mTrackInfoArtist);
                                info.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if ( heading != null ) {
                                heading.setVisibility(View.GONE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.GONE);
                            }
                            if ( info != null ) {
                                info.setVisibility(View.GONE);
                            }
                        }
                        // album
                        heading = mTrackInfoView.findViewById(R.id.album_heading);
                        hr2Line = mTrackInfoView.findViewById(R.id.album_line);
                        info = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                        if ( mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0 ) {
                            if ( heading != null ) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.VISIBLE);
                            }
                            if ( info != null ) {
                                info.setText(mTrackInfoAlbum);
                                info.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if ( heading != null ) {
                                heading.setVisibility(View.GONE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.GONE);
                            }
                            if ( info != null ) {
                                info.setVisibility(View.GONE);
                            }
                        }
                        // year
                        heading = mTrackInfoView.findViewById(R.id.year_heading);
                        hr2Line = mTrackInfoView.findViewById(R.id.year_line);
                        info = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                        if ( mTrackInfoYear != null && mTrackInfoYear.length() > 0 ) {
                            if ( heading != null ) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.VISIBLE);
                            }
                            if ( info != null ) {
                                info.setText(mTrackInfoYear);
                                info.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if ( heading != null ) {
                                heading.setVisibility(View.GONE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.GONE);
                            }
                            if ( info != null ) {
                                info.setVisibility(View.GONE);
                            }
                        }
                        // Shoutcast
                        heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                        hr2Line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                        info = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                        if ( mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0 ) {
                            if ( heading != null ) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.VISIBLE);
                            }
                            if ( info != null ) {
                                info.setText(mTrackInfoShoutcast);
                                info.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if ( heading != null ) {
                                heading.setVisibility(View.GONE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.GONE);
                            }
                            if ( info != null ) {
                                info.setVisibility(View.GONE);
                            }
                        }
                        // description
                        heading = mTrackInfoView.findViewById(R.id.description_heading);
                        hr2Line = mTrackInfoView.findViewById(R.id.description_line);
                        info = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                        if ( mTrackInfoDescription != null && mTrackInfoDescription.length() > 0 ) {
                            if ( heading != null ) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.VISIBLE);
                            }
                            if ( info != null ) {
                                info.setText(mTrackInfoDescription);
                                info.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                                if ( scrollView != null ) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its text; scrolling earlier would have nothing to move.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, mTrackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if ( heading != null ) {
                                heading.setVisibility(View.GONE);
                            }
                            if ( hr2Line != null ) {
                                hr2Line.setVisibility(View.GONE);
                            }
                            if ( info != null ) {
                                info.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem trackInfo = mPendingTrackInfoItem;
                if ( trackInfo != null ) {
                    if ( trackInfo.type.isLiveStream() ) {
                        // The URI matches the last one recorded by onMetadataError, so no fetch is
                        // made and the dialog opens with only the item's own data.
                        if ( isNewInvalidUrl(trackInfo.uri) ) {
                            mPendingTrackInfoItem = trackInfo;   // keep the item so it survives a rotation
                            // fetch the stream metadata in the background
                            final TrackMetadataCallback cb = new TrackMetadataCallback(this, trackInfo);
                            // TrackMetadataCallback routes the result to showTrackInfo and errors
                            // to mLastInvalidInfoUrl.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(cb);
                            mTrackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{trackInfo.uri});
                        }
                        else {
                            showTrackInfo(trackInfo, TrackMetadata.empty());
                        }
                    }
                    else {
                        mPendingTrackInfoItem = trackInfo;   // keep the item so it survives a rotation
                        TrackInfoShowListener tiListener = new TrackInfoShowListener(this, trackInfo);
                        if ( trackInfo.isAsset() ) {
                            AssetInfoTask assetTask = new AssetInfoTask(tiListener);
                            mTrackInfoTask = assetTask;
                            try {
                                String path = trackInfo.uri;
                                String folder = mPlaylist != null ? mPlaylist.folder : null;
                                if ( folder != null && !"".equals(folder) ) {
                                    // A playlist folder prefixes the asset path, e.g. folder
                                    // "music" and URI "a.mp3" open "music/a.mp3".
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // A failed open clears the lookup state and posts a runnable that
                                // still shows the dialog with the item's title and description.
                                mTrackInfoTask = null;
                                mPendingTrackInfoItem = null;
                                if ( mHandler != null ) {
                                    mHandler.post(new TrackInfoErrorRunnable(this, trackInfo));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(tiListener);
                            mTrackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackInfo.uri});
                        }
                    }
                }
                else {
                    // No pending item, for example after a recreation without one, shows a toast
                    // instead of a dialog.
                    if ( mHandler != null ) {
                        mHandler.post(new TrackInfoToastRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;

            default:
                break;
        }
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; SHUFFLE and
     * unknown shuffle modes check shuffle on, and unknown repeat modes check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {
            final SubMenu submenu = item.getSubMenu();
            if ( submenu != null ) {
                MenuItem selected = null;
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                switch ( shuffle ) {
                    case SEQUENTIAL:
                        selected = submenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                    default:
                        selected = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if ( selected != null ) {
                    selected.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if ( item != null ) {
            final SubMenu submenu = item.getSubMenu();
            if ( submenu != null ) {
                MenuItem selected = null;
                Playlist.RepeatMode repeat = loadRepeatMode();
                switch ( repeat ) {
                    case OFF:
                        selected = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        selected = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selected = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        selected = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if ( selected != null ) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1, 2 and 3 come from handleStoragePermission and map to ringtone, notification
     * and alarm; on a grant the remembered track is set. The pending fields are cleared after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch ( requestCode ) {
            case 1: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound(mPendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound(mPendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound(mPendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRingtoneType = -1;
        mPendingTrackPosition = -1;
    }


    /**
     * For an expandable playlist it refreshes ads and then re-expands when the manager's last
     * status is EXPANDED, or reloads when it is SAVED, reusing a save up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( mPlaylistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio179809_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylistIfStale(( 1L * 24 * 60 * 60 * 1000 ));
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys onCreate reads back, covering the pending lookup, the track info dialog
     * content, the progress and refresh flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if ( mPendingTrackInfoItem != null ) {
            state.putParcelable("GettingTrackInfo", mPendingTrackInfoItem);
        }
        state.putString("LastBad7Html", mLastInvalidInfoUrl);
        state.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // get track info scrollview scroll position
        if ( mShowingTrackInfo && mTrackInfoView != null ) {
            final View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                mTrackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", mTrackInfoTitle);
        state.putString("TrackInfoAlbum", mTrackInfoAlbum);
        state.putString("TrackInfoArtist", mTrackInfoArtist);
        state.putString("TrackInfoYear", mTrackInfoYear);
        state.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        state.putString("TrackInfoDescription", mTrackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        state.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        state.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        state.putString("StatusText", mStatusText);
    }


    /**
     * Refreshes the player type, binds the service with a START intent unless a bind exists or is
     * in flight, and registers each receiver once. updatePlaybackUi runs before the connection
     * completes, so the seek bar starts disabled until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mPlaybackMode = PodcastPreferences.getPlayerType(this);
        if ( !mServiceBound && !mServiceBinding ) {
            mServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if ( mAudioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if ( mAudioServiceReceiver != null ) {
                registerAppReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
        if ( mSetRingtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if ( mSetRingtoneReceiver != null ) {
                registerAppReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
        if ( mPlaylistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.Audio179809.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if ( mPlaylistManagerReceiver != null ) {
                registerAppReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds the service, unregisters the receivers, and forgets the cached views and
     * progress indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( mPlaylistExpandable && !Audio179809_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( mCacheStatusTask != null ) {
            mCacheStatusTask.cancel(true);
            mCacheStatusTask = null;
        }

        if ( mServiceBound ) {
            unbindService(mServiceConnection);
            mServiceBound = false;
            // Clearing both flags lets the next onStart bind again.
            mServiceBinding = false;
        }

        if ( mAudioServiceReceiver != null ) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if ( mSetRingtoneReceiver != null ) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if ( mPlaylistManagerReceiver != null ) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        mTrackTitleView = null;
        // With mSeekBar null, the progress loop ends at its next run and the next lookup finds the
        // view again.
        mSeekBar = null;
        hideProgressIndicator();
    }


    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Result listener for MetadataFetchTask: metadata goes to showTrackInfo, which hops to
     * mHandler, and for error codes -3 and -1 the message is stored in mLastInvalidInfoUrl, which
     * isNewInvalidUrl compares against.
     */
    static final class TrackMetadataCallback implements TrackInfoListener
    {
    	final Audio179809 owner;
    	final AudioItem item;

    	TrackMetadataCallback(final Audio179809 owner_, final AudioItem item_)
    	{
    		owner = owner_;
    		item = item_;
    	}

    	@Override
    	public final void onTrackInfo(final TrackMetadata info)
    	{
    		owner.showTrackInfo(item, info);
    	}

    	public final void onMetadataError(String message, int code)
    	{
    		switch (code)
    		{
    		case -3:
    		case -1:

    			owner.mLastInvalidInfoUrl = message;
    			break;
    		default:
    			break;
    		}
    	}
    }

    //	Showing --> Track Info

    static final class TrackInfoShowListener implements TrackInfoListener
    {
    	final Audio179809 owner;

    	final AudioItem item;

    	TrackInfoShowListener(final Audio179809 owner_, final AudioItem item_)
    	{
    		owner = owner_;
    		item = item_;
    	}

    	/**
    	 * Fills the dialog fields from the asset or stream metadata: artist, album and year come
    	 * from the metadata (blank when it is null) and the stream status is blanked. It calls
    	 * removeDialog and showDialog directly instead of posting through mHandler.
    	 */
    	@Override
    	public final void onTrackInfo(final TrackMetadata metadata)
    	{
    		owner.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

    		owner.mTrackInfoTitle = item.title;

    		if (metadata != null)
    		{
    			owner.mTrackInfoArtist = metadata.artist;
    			owner.mTrackInfoAlbum = metadata.album;
    			owner.mTrackInfoYear = metadata.year;
    		}
    		else
    		{
    			owner.mTrackInfoArtist = "";
    			owner.mTrackInfoAlbum = "";
    			owner.mTrackInfoYear = "";
    		}
    		owner.mTrackInfoShoutcast = "";
    		owner.mTrackInfoDescription = item.description;

    		owner.mShowingTrackInfo = true;

    		owner.showDialog(TRACK_INFO_DIALOG);

    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    //	Showing --> Track Info --> Fallback

    static final class TrackInfoErrorRunnable implements Runnable
    {
    	/**
    	 * Posted when the asset file cannot be opened: it replaces the progress dialog with the
    	 * info dialog built only from the item's title and description.
    	 */
    	final Audio179809 owner;

    	final AudioItem item;

    	TrackInfoErrorRunnable(final Audio179809 owner_, final AudioItem item_)
    	{
    		owner = owner_;
    		item = item_;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

    		owner.mTrackInfoTitle = item.title;
    		owner.mTrackInfoArtist = "";
    		owner.mTrackInfoAlbum = "";
    		owner.mTrackInfoYear = "";
    		owner.mTrackInfoShoutcast = "";
    		owner.mTrackInfoDescription = item.description;

    		owner.mShowingTrackInfo = true;

    		owner.showDialog(TRACK_INFO_DIALOG);

    		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Posted when no pending item exists: it removes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoToastRunnable implements Runnable
    {
    	final Audio179809 owner;

    	TrackInfoToastRunnable(final Audio179809 owner_)
    	{
    		owner = owner_;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
