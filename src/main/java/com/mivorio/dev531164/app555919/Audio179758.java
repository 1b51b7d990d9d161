/*
 * Runs a playlist screen: a RecyclerView of tracks plus a control bar whose buttons, seek bar and
 * time labels drive a bound AudioService through start-service intents. Playlists come either
 * straight from resource arrays or from Audio179758_PlaylistManager, which answers LOAD, EXPAND
 * and SAVE intents with broadcasts that PlaylistManagerReceiver turns into a new playlist for the
 * service and the list. AudioServiceReceiver mirrors playback state, position and now-playing text
 * into the controls. Item context menus chain permission steps into SetRingtoneService, share
 * text, or start background metadata tasks whose results fill a track-info dialog. onStart binds
 * and registers receivers, and onStop must undo both.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio179758 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * One helper shared by every instance of this activity, because it is static; shouldShowAds
     * asks it whether ads are enabled under the key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
    /**
     * Starts at -1 and is passed to AdsConfig.getAppName to name the app in the fallback share
     * text when no track text could be built.
     */
    int fallbackTextId;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the action
     * bar.
     */
    private boolean shareMenuAllowed;
    /**
     * Set true when the activity is retained across a configuration change and reset to false in
     * onPause.
     */
    private boolean retainedForConfig;
    /**
     * Sound type code waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, as mapped
     * in setRingtoneWithPermission and onRequestPermissionsResult; -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist index of the track waiting on the same permission step, or -1. onActivityResult
     * continues the chain only when both pending fields are set.
     */
    private int pendingIndex;
    /**
     * Starts as STREAM; onStart replaces it with the value from PodcastPreferences each time the
     * activity becomes visible.
     */
    private PlayerType playerType;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's view of the tracks. When onServiceConnected finds a service playlist that
     * isSameAs this one, this field is pointed at the service's object, so index and mode changes
     * made here are seen by the service.
     */
    private Playlist playlist;
    /**
     * True while the track-info dialog (id 2) is meant to be up; OK and cancel clear it, and it is
     * saved so a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * Holds the text recorded by a failed metadata lookup; isNewBadHtml compares against it.
     * Volatile so a write made from a callback thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The refresh action of the current options menu, or null when the menu has not been created
     * yet or has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource track list needs expanding by the playlist manager; onRestart and
     * onStop only reload, expand or save when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList with a bound service, or the next service connection, starts
     * track 0 and then clears the flag.
     */
    private boolean needsPlaylistReload;
    /**
     * Whether the options menu keeps its refresh action; saved and restored with the instance
     * state.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh action existed, so onCreateOptionsMenu can
     * apply it once the action is found.
     */
    private boolean progressPending;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared when the fetch
     * finishes or is cancelled. Saved as a parcelable so a recreated activity knows a fetch was
     * running.
     */
    AudioItem trackInfoItem;
    /**
     * The trackInfo strings are the content of dialog 2: each is set before showDialog(2), read in
     * onPrepareDialog and saved across recreation. A null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it.
     */
    private String statusText;
    private int backgroundColor;
    /**
     * Accent and inactive tints for the control bar; both start at the same fixed value until
     * applyColors resolves them from the theme.
     */
    private int accentColor;
    private int inactiveColor;
    /**
     * serviceBound is true only between onServiceConnected and unbinding or disconnection;
     * bindRequested blocks a second bindService while a bind is still pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Reference taken from the binder in onServiceConnected; null before the first connection and
     * after onDestroy. Most controls do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects; context actions that need it fall back to start-service
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The metadata task currently running for dialog 3, kept so the progress dialog's cancel
     * listener and onDestroy can stop it.
     */
    Cancellable infoTask;
    /**
     * These flags gate the matching context menu entries and their handlers; ringtone,
     * notification and alarm start false, share starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /**
     * Layout of dialog 2, inflated once in onCreateDialog and refilled in each onPrepareDialog for
     * that id.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view; captured in onSaveInstanceState while the
     * dialog shows and reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Control bar views are looked up lazily and cached here; a null field makes the next setter
     * call findViewById again, which onStop and playTrack rely on to force a fresh lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused by showMessage, so quick repeated toggles update the shown text instead of
     * queueing several toasts.
     */
    private Toast toast;
    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created by the constructor on the thread that builds the activity, the main thread, so
     * runnables posted to it run there.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation;
    
    /**
     * Sets the defaults the methods test for: -1 for request code, index and rotation means none
     * yet, and STREAM is the player type until onStart reads preferences.
     */
    public Audio179758() {
        super();
        this.fallbackTextId = -1;
        this.shareMenuAllowed = true;
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
    }
    
    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }
    
    /**
     * Builds the share line for one item. With a title, artist, album and year are appended in
     * brackets, skipping empty ones: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". A remote item then gets a space and its uri. Without a title the uri alone is
     * used, or an empty string, and the result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // At least one detail exists, so brackets are opened; the three branches pick
                // which detail leads so no leading comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    String prefix = text + " (";
                    if (hasArtist) {
                        text = prefix + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = prefix + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else {
                        text = prefix + year;
                    }
                    text = text + ")";
                }
                // Remote items add their uri after the details so the shared text points at the
                // source; text is non-empty here because the title was.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else {
                // No title: the uri alone becomes the text, and in this branch it is not appended
                // a second time for remote items.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // The returned value is whatever the listening_to format produces for text, including when
        // text is empty.
        return this.getString(R.string.listening_to, text);
    }
    
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Binds the current playlist to the list, restores the scroll position saved by
     * savePlaybackPosition and may start playback. It returns at once if onCreate has not yet
     * found the recycler view.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, context-menu listener
        // and click listener; later calls only swap its playlist so the view keeps its adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio179758));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences uses this activity's own preference file, separate from the named file
        // that holds shuffle and repeat modes; "listIndex" defaults to 0, the top row.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autostart happens only when the service is stopped, or paused on a different playlist; a
        // paused service already holding this playlist stays paused. The flag is cleared either
        // way so it fires once.
        if (this.needsPlaylistReload && this.playlist != null && this.audioService != null) {
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
            this.needsPlaylistReload = false;
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Each repeat mode sets both icon and tint: OFF shows the plain repeat icon inactive,
     * ONE_TRACK the repeat-one icon in accent, ALL_TRACKS the plain icon in accent.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * The stored PLAYLIST_MODE name wins, defaulting to SEQUENTIAL when absent. The chain of
     * playlist, then service, then SEQUENTIAL runs only when getSharedPreferences returns null. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Modes live in a preference file opened by a fixed name, not in this activity's
        // getPreferences file, so any code opening that name sees the same values.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Applies a shuffle mode to the activity playlist and to the service playlist, updates the
     * icon, persists the choice, then toasts the message when one is given. Options menu calls
     * pass null and so show no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when there is no activity playlist or
            // hasSameOrder reports an order different from it; after onServiceConnected both
            // fields can hold the same object, already shuffled just above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, unlike apply, so the choice is stored by
                // the time the toast appears.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showMessage(message);
        }
    }
    
    /**
     * Mirror of getPlaylistMode for REPEAT_MODE, defaulting to OFF; an unknown stored name throws
     * the same way.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * The service gets the mode through its setter while the activity playlist field is set
     * directly; the icon, preference and optional toast then follow as in setShuffleMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showMessage(message);
        }
    }
    
    /**
     * Ignores null or empty messages; the toast is created on first use with empty text and reused
     * afterwards.
     */
    private void showMessage(final String message) {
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
    
    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, for instance an empty list, and that is stored as 0. Runs in onPause and before a
     * refresh.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or an
     * outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Gate used by the seek bar, prev and next, and AudioServiceReceiver: false whenever either
     * side is missing or isSameAs rejects the service's playlist.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Shows pause only when playing and the service is playing our playlist; otherwise shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingOurPlaylist();
        // Buttons are cached after the first lookup; either may be absent from the inflated
        // control bar, and it is then skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so only newer systems need the
     * Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Second step of setting a system sound, after settings access is available: it records the
     * pending request, then needs WRITE_EXTERNAL_STORAGE. If granted it calls setSystemSound at
     * once; otherwise it asks, with a rationale dialog first when the platform suggests one, and
     * onRequestPermissionsResult finishes with the stored index.
     */
    private void setRingtoneWithPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button asks for the permission. Any other choice, or
                        // cancelling, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio179758.this.pendingRequestCode = -1;
                                Audio179758.this.pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button asks with the stored pending code, so the
                                // result returns under that same request code.
                                ActivityCompat.requestPermissions(Audio179758.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio179758.this.pendingRequestCode);
                                break;
                            default:
                                Audio179758.this.pendingRequestCode = -1;
                                Audio179758.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio179758.this.pendingRequestCode = -1;
                        Audio179758.this.pendingIndex = -1;
                    }
                });
            }
            else {
                // requestCode doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm; any other
            // code does nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    this.setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingIndex = -1;
        }
    }
    
    /**
     * First step when the app may not write system settings: records the pending request and asks
     * through a dialog. OK opens the system screen with request code 50, and onActivityResult then
     * checks canWriteSettings and resumes with setRingtoneWithPermission. Negative, other buttons
     * and cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingIndex = pendingIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio179758.this.pendingRequestCode = -1;
                        Audio179758.this.pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data URI makes the settings screen open on this app's own
                        // toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        Audio179758.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio179758.this.pendingRequestCode = -1;
                        Audio179758.this.pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio179758.this.pendingRequestCode = -1;
                Audio179758.this.pendingIndex = -1;
            }
        });
    }
    
    /**
     * Accepts only the three RingtoneManager types. Any other value throws.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }
    
    /**
     * Selects index in the activity playlist and asks the service to play it. Nothing is sent
     * unless the adapter has an item at index and a service reference exists, and recyclerView
     * must already be set. The play intent goes through startService so the service keeps running
     * after unbinding, and a bind follows if none is active.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            // The current index is set before the checks, so it changes even when no play intent
            // follows.
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // A fresh user choice: retry counter reset and autoplay off before the service
            // receives the play action.
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Binding with the same intent reuses its action and extras; onServiceConnected
                // then reconciles the playlists.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * Lazy lookup as for the buttons; a missing time view makes the call do nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(final String statusText) {
        // statusText is stored before the view lookup so the text survives even when the control
        // bar lacks a title view.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Resolves accent and inactive colors and tints the control bar. An argument of -1 takes the
     * accent from the toolbar theme's text color; if that theme attribute does not resolve, the
     * previous accent stays. The inactive color is derived from the accent through the same theme,
     * or equals the accent when no toolbar theme resolves.
     */
    private void applyColors(final int accentColor) {
        // -1 means: take the accent color from the toolbar theme
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.inactiveColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        // Active controls take the accent; shuffle and repeat start inactive here, and
        // updateShuffleIndicator or updateRepeatIndicator can retint them afterwards.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }
    
    @Override
    protected final void applyThemeColors(final int backgroundColor, final int accentColor) {
        // A background of -1 leaves the control bar as it is; the accent is always passed on to
        // applyColors, where -1 again means the theme default.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyColors(accentColor);
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        // Builds the long-press menu for row index. The group id carries the action and the item
        // id carries the playlist index; onContextItemSelected reads both back. Nothing is added
        // for an invalid index, and a null item gets a generic header and no track info entry.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with phone service; notification and alarm
            // entries depend only on their flags.
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    private void setSystemSound(final int index, final int type) {
        // Final step of the sound chain. It checks in order that external storage is mounted, a
        // playlist exists, the index yields an item, the item is not a live stream and a ringtone
        // target has phone service; each failure shows a long toast. Success hands item, playlist
        // folder and type to SetRingtoneService.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants,
            // so callers pass only those.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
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
     * A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            // The action view swap turns the refresh icon into an indeterminate spinner until
            // hideRefreshProgress clears it.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else {
            // The refresh action is not there yet; show the progress once the menu is created.
            this.progressPending = true;
        }
    }
    
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        // Clearing progressPending as well keeps a later onCreateOptionsMenu from bringing the
        // spinner back.
        this.progressPending = false;
    }
    
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
        // shell carrying the current shuffle and repeat modes is first put into the manager's
        // shared current-playlist slot, the same slot the receiver later reads with
        // getCurrentPlaylist. The intent names the arrays, the file name and that the result is
        // saved, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio179758_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio179758/playlist_555919_531164_179758";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio179758_PlaylistManager.setCurrentPlaylist(expander.build());
        final Intent putExtra = intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179758_track_files).putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179758_track_titles).putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179758_track_descriptions).putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179758_track_types).putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179758_playlist.json").putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(putExtra);
        this.showRefreshProgress();
    }
    
    @Override
    public final void onItemClick(final int index) {
        // A negative index is ignored; any other index starts that track and logs a Play event.
        if (index >= 0) {
            this.playTrack(index);
            Analytics.logEvent("Audio", "Play", "Audio179758");
        }
    }
    
    @Override
    protected final boolean shouldShowAds() {
        return Audio179758.adHelper.isEnabled(this, "none");
    }
    
    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
        // is now granted and a request is pending, the chain continues to the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        // Routes the control bar buttons. Play, pause and stop need a service reference and go
        // through startService intents. Prev and next ask the service only when it plays this
        // playlist; otherwise they just move the activity playlist's cursor and redraw the list.
        // Shuffle toggles and repeat cycles through its three modes.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands over the activity playlist every time, replacing whatever the service
                // held, and starts at the playlist's current index, or 0 when there is no
                // playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Analytics.logEvent("Audio", "Play", "Audio179758");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingOurPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingOurPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL counts as on, so the toggle then turns shuffle off.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each with
            // its own toast.
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Handles long-press picks, where the group id names the action and the item id is the
        // playlist index. Groups 1 to 3 set system sounds, 4 shares, 6 shows track info, 11 and 12
        // download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 to 18
        // pause, stop or restart the current track, and 19 deletes the cached file.
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // With settings access already present, the chain goes straight to the storage
                    // permission step; otherwise the user is first sent to the system settings
                    // screen.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlayingText = this.buildNowPlayingText(item);
                                // If the built text comes out empty, a line naming the app through
                                // AdsConfig is shared instead.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AdsConfig.getAppName(this, this.fallbackTextId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                case 6:
                    // Records the item and opens the progress dialog; onPrepareDialog for id 3
                    // starts the matching metadata task.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Only downloadable, non-live items are queued; with a bound cache service
                        // the call goes direct, otherwise a DOWNLOAD intent starts
                        // AudioCacheService with autoplay true.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio179758");
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Same as group 11 but with autoplay false both in the direct call and in
                        // the intent.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemId);
                    Analytics.logEvent("Audio", "Play", "Audio179758");
                    break;
                case 15:
                    this.playTrack(itemId);
                    Analytics.logEvent("Audio", "Play", "Audio179758");
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service plays, so a long-press on another row cannot stop
                    // unrelated playback.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart: for the playing track the service seeks to 0 and the stored cache
                    // progress resets when the cache service is bound; for any other track only
                    // the stored progress resets. The list is redrawn only when something was
                    // reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // With a bound cache service the delete goes direct; otherwise a
                            // DELETE intent starts AudioCacheService with the item uri.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group counts as handled, even when its guard skipped the action, so the
            // event does not reach the base class.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // Builds the screen in a fixed order: control bar inflation, button wiring, list setup,
        // state restore, then the playlist source, volume stream, ad banner and colors. The
        // playlist comes from the manager when the track list needs expanding, or is built at once
        // from resource arrays; while the manager is already busy only flags and the spinner are
        // set and a broadcast delivers the playlist later.
        super.onCreate(bundle);
        this.setActivityTitle(R.string.Audio179758_activity_title);
        // NO_ID lets the inflated layout keep its own id. If inflation yields nothing,
        // the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control routes to onClick, which branches on the view id; missing views are
        // skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        boolean restoringTrackInfo = false;
        // Restores the keys written by onSaveInstanceState; each key string must match the one
        // used there.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved track item means a fetch was running when state was saved; it counts like a
            // showing dialog when choosing the load argument below.
            if ((this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo")) != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.needsPlaylistReload = false;
        // The manager is idle. An expandable list keeps the refresh action and asks the manager to
        // load the saved playlist, passing 86400000 as the maximum age normally and 0 when track
        // info was showing or being fetched; a plain list is built synchronously.
        if (!Audio179758_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179758_track_types, R.array.Audio179758_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable lists come straight from the four resource arrays with the stored
                // modes and are shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio179758/playlist_555919_531164_179758";
                final Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio179758_track_files, R.array.Audio179758_track_titles, R.array.Audio179758_track_descriptions, R.array.Audio179758_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistMode();
                filled.repeatMode = this.getRepeatMode();
                filled.activityClassName = this.getClass().getName();
                this.playlist = filled.build();
                this.refreshList();
            }
        }
        else {
            // The manager is already loading or expanding: a fresh start computes the flags, a
            // recreation keeps the restored ones, and an expansion in progress shows the spinner,
            // deferred until the menu exists.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179758_track_types, R.array.Audio179758_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio179758_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the current rotation; a null display leaves it at -1.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColors take the accent from the toolbar theme.
        this.applyColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // Dialog 2 shows the gathered track info and dialog 3 is the progress shown while it is
        // fetched; other ids go to the base class.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not treated
                // as showing after recreation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio179758.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio179758.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next
                // showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch. With no
                // task running, cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Audio179758.this.infoTask != null) {
                            Audio179758.this.infoTask.cancel(true);
                            Audio179758.this.infoTask = null;
                            Audio179758.this.trackInfoItem = null;
                            Audio179758.this.removeDialog(3);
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
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Share is pinned to the bar or removed; refresh is kept only when refreshNeeded, and its
        // reference is stored so a spinner requested earlier can be applied now.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuAllowed) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and stops blinking; the service was already unbound in
        // onStop, so only the reference is dropped here.
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        this.audioService = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        // Share prefers the service's now-playing text while it is prepared, skipping the no_track
        // text and adding the uri for remote items; without a prepared service it builds text from
        // the playlist's current item, and an empty result falls back to the app name. Refresh
        // saves the list position before expanding. Shuffle choices return false so the base
        // handler still runs; repeat choices count as handled only with a playlist.
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText;
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AdsConfig.getAppName(this, this.fallbackTextId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio179758");
                // Two Refresh events are logged: one labelled with this activity, one without a
                // label.
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // This screen always reports that there is no current track to jump to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including the shuffle choices, also reach the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and playback cursor each time the activity leaves the foreground.
        this.savePlaybackPosition();
        this.retainedForConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the metadata lookup.
        // For dialog 2 each section, artist, album, year, status block and description, shows its
        // heading, divider and text together only when the value is non-empty; an empty title
        // shows the track_has_no_title string.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag or the inflated view the fields are left untouched.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the current layout
                            // pass, once the new description text has been measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio179758.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Dialog 3 branches on the saved item: live streams use MetadataFetchTask unless their
            // uri matches lastBadHtml, in which case empty metadata is shown at once; assets are
            // read through an AssetFileDescriptor; other items use StreamInfoTask. A missing item
            // closes the dialog with a toast.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // Live stream results go to showTrackInfo, which posts its UI work to the
                        // handler.
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata trackMetadata) {
                                Audio179758.this.showTrackInfo(item, trackMetadata);
                            }
                        });
                        this.infoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    // Shared by the asset and stream tasks: it clears the task state, then posts
                    // the dialog swap to handler so the dialog calls run on the main looper. A
                    // null metadata or empty title falls back to the item's title, while artist,
                    // album and year take the metadata values or null.
                    final TrackInfoListener consumer = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata metadata) {
                            final String title = metadata != null ? metadata.getSongTitle() : null;
                            final String artist = metadata != null ? metadata.artist : null;
                            final String album = metadata != null ? metadata.album : null;
                            final String year = metadata != null ? metadata.year : null;
                            Audio179758.this.infoTask = null;
                            Audio179758.this.trackInfoItem = null;
                            if (Audio179758.this.handler != null) {
                                Audio179758.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio179758.this.removeDialog(3);
                                        Audio179758.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        Audio179758.this.trackInfoArtist = artist;
                                        Audio179758.this.trackInfoAlbum = album;
                                        Audio179758.this.trackInfoYear = year;
                                        Audio179758.this.trackInfoShoutcast = "";
                                        Audio179758.this.trackInfoDescription = item.description;
                                        Audio179758.this.trackInfoScrollY = 0;
                                        Audio179758.this.showingTrackInfo = true;
                                        Audio179758.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(consumer);
                        this.infoTask = assetInfoTask;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder prefixes the asset path when set: folder "f" and
                            // uri "t.mp3" give "f/t.mp3"; a null or empty folder uses the uri
                            // alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then closes dialog 3 and shows a toast naming
                            // the track.
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio179758.this.removeDialog(3);
                                        Toast.makeText(Audio179758.this, Audio179758.this.getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(consumer);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the dialog is closed, a toast
                // shown and an error event logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio179758.this.removeDialog(3);
                            Toast.makeText(Audio179758.this, Audio179758.this.getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
    
    private boolean isNewBadHtml(final String uri) {
        // True only for a non-null uri different from lastBadHtml; a null uri counts as not new,
        // so such live streams skip the fetch.
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored modes; any non-SEQUENTIAL shuffle
        // checks "on", and an unknown repeat mode checks "off".
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem modeItem = subMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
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
                final MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Completes the storage permission step for codes 1 to 3 with the index stored by
        // setRingtoneWithPermission. An empty grantResults, which an interrupted request delivers,
        // counts as denied. Pending state is cleared for every code, including those passed to the
        // base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED manager status triggers another expansion,
        // SAVED reloads the saved file with 86400000 as maximum age, and other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio179758_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The in-flight item is saved only while a fetch runs, so its presence on restore means
        // one was running.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read and saved only while dialog 2 shows; otherwise onCreate
        // restores it as 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        // Binds the service, registers the three receivers and syncs the seek bar each time the
        // activity becomes visible; onStop undoes the binding and registrations, so the two must
        // stay paired. Each receiver is registered only while its field is null, which keeps it
        // from being registered twice.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The service broadcasts state, text, position, track and error changes;
            // AudioServiceReceiver filters them further to this activity's playlist.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.registerAppReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.registerAppReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
                this.registerAppReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Syncs at once in case the service was already bound.
        this.updateSeekBar();
    }
    
    private void loadPlaylist(final long maxAgeMillisecs) {
        // Asks the manager to load the saved playlist file within the given age; the reply is
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from resources
        // instead.
        final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.action.LOAD", null, this, Audio179758_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179758_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }
    
    private void updateSeekBar() {
        // Refreshes the seek bar, time labels, title and play/pause buttons from the service. The
        // bar is enabled only while the service plays this playlist. When prepared it takes the
        // duration as maximum and the current position, shows -1 positions or durations as 0:00,
        // and schedules progressTicker after 1000 ms when playing. It also installs the listener
        // that lets user drags seek the service.
        if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is pulled from the service only when no title view is cached,
                    // which playTrack and onStop arrange by clearing it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // User drags move playback only while the service plays this playlist, but
                        // the time label follows the thumb either way.
                        if (fromUser && Audio179758.this.audioService != null) {
                            if (Audio179758.this.isPlayingOurPlaylist()) {
                                Audio179758.this.audioService.seekTo(progress);
                            }
                            Audio179758.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar sb) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar sb) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache pass, unbinds, unregisters the receivers from onStart, and drops cached views
        // so the next start looks them up again.
        if (this.playlistExpandable && !Audio179758_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both bind flags reset so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    private void savePlaylist() {
        // Puts the activity playlist into the manager's shared slot and asks it to save to the
        // playlist file; the receiver takes no action on the PLAYLIST_SAVED reply.
        final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.action.SAVE", null, this, Audio179758_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179758_playlist.json");
        Audio179758_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    // Hands a reloaded playlist to the service, keeping the service's current track selected in it.
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // With no service playlist the new one is simply handed over. When the service playlist
        // matches the activity's current one, only the player state is copied. Otherwise the new
        // playlist is handed over only when isSameAs says it describes the service's playlist; the
        // service's current track is then located in it, by the service's index when that still
        // names the current item, else by item and then by uri.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays a different playlist, so it keeps it and nothing is
                        // handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }
    
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // Builds dialog 2 for a live stream. It clears the task state, then on the main looper
        // closes dialog 3 and fills the fields. Real metadata adds the song title after a blank
        // line and a status block of online state, current and unique listeners, peak, maximum and
        // bitrate, one per line; empty metadata leaves just the item title. Artist, album and year
        // are always blank here, and an event records whether the uri matched lastBadHtml.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio179758.this.removeDialog(3);
                    // TrackMetadata.empty() is compared by identity, so only that exact object
                    // counts as empty.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Audio179758.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        else {
                            Audio179758.this.trackInfoTitle = audioItem.title;
                        }
                        Audio179758.this.trackInfoShoutcast = (trackMetadata.status != 0 ? Audio179758.this.getString(R.string.metadata_status_online) : Audio179758.this.getString(R.string.metadata_status_offline))
                                + lineSeparator + Audio179758.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                                + lineSeparator + Audio179758.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                                + lineSeparator + Audio179758.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                                + lineSeparator + Audio179758.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        Audio179758.this.trackInfoTitle = audioItem.title;
                        Audio179758.this.trackInfoShoutcast = "";
                    }
                    Audio179758.this.trackInfoArtist = "";
                    Audio179758.this.trackInfoAlbum = "";
                    Audio179758.this.trackInfoYear = "";
                    Audio179758.this.trackInfoDescription = audioItem.description;
                    Audio179758.this.trackInfoScrollY = 0;
                    Audio179758.this.showingTrackInfo = true;
                    Audio179758.this.showDialog(2);
                    if (Audio179758.this.isNewBadHtml(audioItem.uri)) {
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
     * These fields are set in the instance initializer below, which Java runs after super() and
     * before the constructor body.
     */
    private Runnable progressTicker;
    private BlinkTimer blinkTask;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    
    {
        // Blinks the current time while playback is paused.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Audio179758.this.currentTimeView != null) {
                    if (Audio179758.this.blinkVisible) {
                        Audio179758.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio179758.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio179758.this.blinkVisible = !Audio179758.this.blinkVisible;
                }
            }
        });
        this.serviceConnection = new ServiceConnection() {
            // On connection it records the service, syncs the controls, starts blinking if paused
            // and reconciles playlists. A non-empty service playlist that isSameAs the activity's
            // replaces it, so both share one object and the adapter switches to it; an absent or
            // empty service playlist receives the activity's. A pending autostart then plays track
            // 0, and the indicators follow the stored modes.
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio179758.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio179758.this.serviceBound = true;
                Audio179758.this.updateSeekBar();
                if (Audio179758.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio179758.this.blinkTask != null) {
                    Audio179758.this.blinkTask.start();
                }
                if (Audio179758.this.playlist != null && Audio179758.this.audioService != null) {
                    final Playlist servicePlaylist = Audio179758.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio179758.this.playlist.isSameAs(servicePlaylist)) {
                            Audio179758.this.playlist = servicePlaylist;
                            Audio179758.this.audioService.retryCount = 0;
                            Audio179758.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio179758.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio179758.this.audioService.setPlaylist(Audio179758.this.playlist);
                        Audio179758.this.audioService.retryCount = 0;
                        Audio179758.this.audioService.setAutoPlay(false);
                    }
                    if (Audio179758.this.needsPlaylistReload) {
                        Audio179758.this.playTrack(0);
                        Audio179758.this.needsPlaylistReload = false;
                    }
                }
                Audio179758.this.updateShuffleIndicator(Audio179758.this.getPlaylistMode());
                Audio179758.this.updateRepeatIndicator(Audio179758.this.getRepeatMode());
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag drops; the service reference stays until onDestroy.
                Audio179758.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Records the cache service and sends it requestPlay with the cache file name.
                Audio179758.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio179758.this.cacheServiceBound = true;
                Audio179758.this.cacheService.requestPlay("Audio179758_cache.dat");
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                Audio179758.this.cacheServiceBound = false;
                Audio179758.this.playlistLoader = null;
            }
        };
        // Polls the service position once per second while it plays; it stops rescheduling once
        // playback stops or the service or seek bar is gone.
        this.progressTicker = new Runnable() {
            @Override
            public void run() {
                if (Audio179758.this.audioService != null && Audio179758.this.seekBar != null) {
                    final int position = Audio179758.this.audioService.getPosition();
                    if (position != -1) {
                        Audio179758.this.seekBar.setProgress(position);
                        Audio179758.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio179758.this.seekBar.setProgress(position);
                        Audio179758.this.setCurrentTimeText("0:00");
                    }
                    if (Audio179758.this.audioService.isPlaying()) {
                        Audio179758.this.seekBar.postDelayed(Audio179758.this.progressTicker, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Background pass that reconciles cache entries with the playlist and returns whether any
     * entry changed; onPostExecute then redraws the list unless cancelled. The activity field must
     * be set before execute, since there is no constructor, and its fields are read from the
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio179758 activity;
        
        @Override
        protected Boolean doInBackground(final Void... params) {
            // Without a playlist or cache service there is nothing to reconcile, so false is
            // returned.
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                if (this.activity.playlist != null) {
                    final AudioCacheService cacheService = this.activity.cacheService;
                }
                return false;
            }
            final boolean cachingEnabled = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            boolean changed = false;
            // With a service, each cached item is checked: its saved flag is cleared when caching
            // is off or its file is missing; a QUEUED item is downloaded when auto-download is on;
            // PLAYING or STREAMING entries that are not the service's current track are stopped;
            // and the current track gets STREAMING, PLAYING or PAUSED from the service.
            if (this.activity.audioService != null) {
                final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (samePlaylist) {
                    currentItem = this.activity.audioService.getCurrentItem();
                }
                else {
                    // For another playlist the current item is AudioItem.empty(); isCurrent is
                    // only acted on together with samePlaylist.
                    currentItem = AudioItem.empty();
                }
                for (int count = this.activity.playlist.size(), i = 0; i < count; ++i) {
                    // Checked per item so a cancel from onStop ends the loop early; the change
                    // flag gathered so far is still returned.
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        final String uri = item.uri;
                        final boolean isCurrent = item.matches(currentItem);
                        if (this.activity.cacheService.contains(uri)) {
                            final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            if (cacheItem.saved && (!cachingEnabled || this.activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(this.activity.cacheService.getPath(uri)).exists())) {
                                this.activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (samePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the saved-flag cleanup runs.
                for (int count = this.activity.playlist.size(), j = 0; j < count; ++j) {
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem item = this.activity.playlist.getItem(j);
                    if (item != null) {
                        final String uri = item.uri;
                        if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).saved && (!cachingEnabled || this.activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(this.activity.cacheService.getPath(uri)).exists())) {
                            this.activity.cacheService.setSaved(uri, false);
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(final Boolean changed) {
            // Redraws only when an entry changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Mirrors service broadcasts into the control bar, but only while the service plays
            // this playlist; broadcasts arriving at any other time are dropped.
            final String action = intent.getAction();
            if (!Audio179758.this.isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra is ignored.
                if (stateName == null) {
                    return;
                }
                final AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                }
                catch (IllegalArgumentException ex) {
                    return;
                }
                switch (state) {
                    case Preparing: {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the position to 0:00.
                        if (Audio179758.this.audioService != null) {
                            Audio179758.this.setTrackTitle(Audio179758.this.audioService.getNowPlayingText());
                        }
                        Audio179758.this.updatePlayPauseButtons(true);
                        if (Audio179758.this.blinkTask != null && Audio179758.this.currentTimeView != null) {
                            Audio179758.this.blinkTask.stop();
                            Audio179758.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio179758.this.seekBar != null) {
                            Audio179758.this.seekBar.setProgress(0);
                        }
                        Audio179758.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the bar and buttons; the title is blanked unless it
                        // already shows the no_track text.
                        if (Audio179758.this.seekBar == null) {
                            Audio179758.this.seekBar = (SeekBar) Audio179758.this.findViewById(R.id.seekbar);
                        }
                        if (Audio179758.this.seekBar != null) {
                            Audio179758.this.seekBar.setProgress(0);
                        }
                        Audio179758.this.setCurrentTimeText("0:00");
                        Audio179758.this.updatePlayPauseButtons(false);
                        if (Audio179758.this.blinkTask != null && Audio179758.this.currentTimeView != null) {
                            Audio179758.this.blinkTask.stop();
                            Audio179758.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio179758.this.statusText != null && !Audio179758.this.statusText.equals(Audio179758.this.getString(R.string.no_track))) {
                            Audio179758.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing re-syncs from the service, which also restarts the per-second
                        // ticker.
                        Audio179758.this.updateSeekBar();
                        Audio179758.this.updatePlayPauseButtons(true);
                        if (Audio179758.this.blinkTask != null && Audio179758.this.currentTimeView != null) {
                            Audio179758.this.blinkTask.stop();
                            Audio179758.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows play and blinks the time label until another state arrives.
                        Audio179758.this.updatePlayPauseButtons(false);
                        if (Audio179758.this.blinkTask != null) {
                            Audio179758.this.blinkTask.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every parsed state redraws the list so the adapter reflects the new playback
                // state.
                final RecyclerView.Adapter adapter = Audio179758.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio179758.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    final int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                    Audio179758.this.seekBar.setProgress(position);
                    Audio179758.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string; a non-empty text arriving
                // while the service is stopped is blanked unless no_track already shows.
                String text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio179758.this.audioService != null && Audio179758.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio179758.this.statusText != null && !Audio179758.this.statusText.equals(Audio179758.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio179758.this.getString(R.string.no_track);
                }
                Audio179758.this.setTrackTitle(text);
            }
            else {
                // Track changes need no action here; error broadcasts put their message in the
                // title line.
                if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio179758.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Loaded and expanded playlists replace the activity playlist, take the stored modes,
            // go to the service and refresh the list; loaded ones are also saved again and the
            // seek bar and blinking resynced. A failed load triggers an expansion. PLAYLIST_SAVED
            // takes no action, and an ERROR whose status is ERROR_EXPANDING stops the spinner.
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when a service exists and holds no
                // playlist or one that isSameAs the outgoing activity playlist.
                final boolean handToService = !(Audio179758.this.audioService == null || Audio179758.this.audioService.getPlaylist() != null && !Audio179758.this.audioService.getPlaylist().isSameAs(Audio179758.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio179758.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio179758.this.getPlaylistMode();
                final Playlist loaded = Audio179758_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio179758.this.playlist = loaded;
                    Audio179758.this.playlist.repeatMode = repeatMode;
                    Audio179758.this.playlist.shuffleMode = playlistMode;
                    Audio179758.this.attachPlaylistToService(Audio179758.this.playlist);
                    Audio179758.this.refreshList();
                    Audio179758.this.updateShuffleIndicator(Audio179758.this.getPlaylistMode());
                    Audio179758.this.updateRepeatIndicator(Audio179758.this.getRepeatMode());
                    Audio179758.this.savePlaylist();
                    if (handToService) {
                        Audio179758.this.audioService.setPlaylist(Audio179758.this.playlist);
                        Audio179758.this.audioService.retryCount = 0;
                    }
                    Audio179758.this.updateSeekBar();
                    if (Audio179758.this.audioService != null && Audio179758.this.isPlayingOurPlaylist() && Audio179758.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio179758.this.blinkTask != null) {
                        Audio179758.this.blinkTask.start();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio179758.this.expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean handToService = !(Audio179758.this.audioService == null || Audio179758.this.audioService.getPlaylist() != null && !Audio179758.this.audioService.getPlaylist().isSameAs(Audio179758.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio179758.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio179758.this.getPlaylistMode();
                final Playlist expanded = Audio179758_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio179758.this.playlist = expanded;
                    Audio179758.this.playlist.repeatMode = repeatMode;
                    Audio179758.this.playlist.shuffleMode = playlistMode;
                    Audio179758.this.attachPlaylistToService(Audio179758.this.playlist);
                    Audio179758.this.refreshList();
                    Audio179758.this.updateShuffleIndicator(Audio179758.this.getPlaylistMode());
                    Audio179758.this.updateRepeatIndicator(Audio179758.this.getRepeatMode());
                    if (handToService) {
                        Audio179758.this.audioService.setPlaylist(Audio179758.this.playlist);
                        Audio179758.this.audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                Audio179758.this.hideRefreshProgress();
            }
            else if (!"com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555919.Audio179758.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio179758.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Track-info listener bound to one item: results go to showTrackInfo, and onError records the
     * given text in lastBadHtml for two failure statuses.
     */
    final class Audio179758$16 implements TrackInfoListener {
        Audio179758$16(Audio179758 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;

        }

        final Audio179758 activity;

        private final AudioItem item;

        public final void onError(String html, int status){
            switch (status) {
            // Remember the response text for these failure statuses
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
            default: // no action
                break;
            }
        }

        @Override
        public final void onTrackInfo(final TrackMetadata metadata){
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Listener that fills the dialog fields straight from media metadata. It calls removeDialog
     * and showDialog directly rather than posting to handler, so it must be invoked on the main
     * thread.
     */
    final class Audio179758$17 implements TrackInfoListener {
        Audio179758$17(Audio179758 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;

        }

        final Audio179758 activity;

        private final AudioItem item;

        /**
         * Closes dialog 3 before filling the track-info fields; when
         * metadata is null the artist, album and year are cleared to empty strings.
         */
        @Override
        public final void onTrackInfo(final TrackMetadata metadata){
            activity.removeDialog(3);

            activity.trackInfoTitle = item.title;
            if (metadata != null){
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            }
            else {
                activity.trackInfoArtist="";
                activity.trackInfoAlbum="";
                activity.trackInfoYear="";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Audio",
                    "Show Track Info",
            "MediaMetadata");
        }
    }

    /**
     * Runnable for an asset descriptor failure: closes dialog 3, shows dialog 2 with only the
     * item's title and description, then logs the error.
     */
    final class Audio179758$18 implements Runnable {
        Audio179758$18(Audio179758 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;

        }

        final Audio179758 activity;

        private final AudioItem item;

        @Override
        public final void run(){
            activity.removeDialog(3);

            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Audio",
                    "Show Track Info",
            "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Runnable that closes dialog 3 and shows the unable_to_get_track_info toast.
     */
    final class Audio179758$19 implements Runnable {
        Audio179758$19(Audio179758 activity) {
            this.activity = activity;
        }

        final Audio179758 activity;

        @Override
        public final void run(){
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
