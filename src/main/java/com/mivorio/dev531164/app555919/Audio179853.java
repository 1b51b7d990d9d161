/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with a music control bar, and drives
 * playback through a bound AudioService plus an optional bound AudioCacheService. Playlist data
 * comes from one of two places: built straight from resource arrays, or loaded, expanded and saved
 * by Audio179853_PlaylistManager, which is started with intents and answers with broadcasts to
 * PlaylistManagerReceiver. Most UI and service logic turns on two shared pieces of state,
 * mPlaylist and mAudioService, and isMyPlaylist() decides whether the service is playing this
 * screen's list. Shuffle and repeat modes live in a SharedPreferences file, so toolbar buttons,
 * menus and reloaded playlists all read the same values. Lifecycle order matters: onCreate builds
 * or requests the playlist, onStart binds the service and registers the three receivers, and
 * onStop saves, unbinds and unregisters them.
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
 * The activity is its own click listener for the control bar and its own context-menu and
 * item-click listener for PlaylistAdapter rows, so every row tap and long-press comes back into
 * this class.
 */
public class Audio179853 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are enabled.
     */
    private static AdHelper sAdHelper = new AdHelper();
    /**
     * Assigned in onCreate; onClick, playTrack, onServiceConnected and several context-menu cases
     * call getAdapter() on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView mRecyclerView;

    /**
     * Builds share text as "title (album, artist, year)" and leaves out any empty part. For
     * example, title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", which
     * is then wrapped in the listening_to format string.
     */
    private String buildTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; with none of them the text is the bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // For a remote item the URI follows the title after one space, so a listener can
                // open the stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the URI alone is used, and the remote suffix is not added a second
                // time; if the URI is empty too, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0 ) {
                    text = item.uri;
                }
            }
        }
        // The text always goes through the listening_to format, even when it is empty because item
        // was null or had neither title nor URI.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing a maximum age in
     * milliseconds; callers pass 86400000 (one day) or 0. The outcome arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.action.LOAD", null, this, Audio179853_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179853_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Metadata task, dialog

    String mTrackInfoTitle;
    /**
     * These track-info fields are the single source the DIALOG_TRACK_INFO dialog reads in
     * onPrepareDialog. They are filled by showTrackInfo or the callback classes, and they are
     * saved and restored through the instance-state bundle.
     */
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll view to keep the description's scroll offset.
     */
    private View mTrackInfoView;
    int mTrackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read in onPrepareDialog to start the fetch, and
     * parcelled so a recreated activity resumes the request.
     */
    AudioItem mPendingItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it,
     * and the result paths set it back to null.
     */
    Cancellable mInfoTask;
    /**
     * The URL whose live-stream metadata fetch last failed, used by isNewTrackHtml to skip
     * retrying it. Being volatile, a write from any thread is seen by later reads.
     */
    volatile String mLastBadHtml;

    /**
     * Shows live-stream metadata. It clears the task and pending item on the calling thread, then
     * posts the dialog work to mHandler so views are touched on the main thread. The posted step
     * removes the progress dialog, composes the fields and shows DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        mInfoTask = null;
        mPendingItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result, or one that is the TrackMetadata.empty() object by reference,
                    // gives a dialog with only the item title and no status block.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    } else {
                        // The song title goes under the item title after two line separators, e.g.
                        // "Station\n\nCurrent Song".
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            mTrackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            mTrackInfoTitle = item.title;
                        }
                        // A non-zero status shows the online text and zero shows the offline text;
                        // listener counts and bitrate follow, one per line.
                        mTrackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        mTrackInfoShoutcast += newline;
                        mTrackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        mTrackInfoShoutcast += newline;
                        mTrackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        mTrackInfoShoutcast += newline;
                        mTrackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        mTrackInfoShoutcast += newline;
                        mTrackInfoShoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for a live stream.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    // The scroll offset is reset so a freshly fetched dialog opens at the top
                    // instead of at an earlier saved offset.
                    mTrackInfoScrollY = 0;
                    // Setting the flag before showDialog lets onPrepareDialog fill the view, and
                    // lets onSaveInstanceState keep the dialog across recreation.
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the URL differs from the last one that
                    // failed.
                    if (Audio179853.this.isNewTrackHtml(item.uri)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Shuffle, repeat

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Tints the shuffle toolbar button: SHUFFLE uses the accent color and keeps the current
        // drawable, while SEQUENTIAL and any other mode reset the drawable and use the dimmer
        // toolbar color.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, saves the mode name under PLAYLIST_MODE, and shows the message as a toast when it
     * is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist localPlaylist = mPlaylist;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }
        // The service may hold a different list than the local one, so its playlist gets the mode
        // too, even when this screen is not the one playing.
        Playlist servicePlaylist = null;
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or its order
                // differs from the just-shuffled local one. When both already share the local
                // order (for instance the same object), a second shuffle would break that match.
                boolean fair = (localPlaylist == null || !servicePlaylist.hasSameOrder(localPlaylist));
                if (fair) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // This preferences file is the one getShuffleMode and getRepeatMode read, so the saved
        // name decides the mode used by later reloads and menus; commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint: ONE_TRACK uses the repeat-one drawable, ONE_TRACK and
     * ALL_TRACKS use the accent color, and OFF and any other value use the toolbar color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, refreshes the indicator,
     * and saves the name under REPEAT_MODE; menu callers pass a null message, so they show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Play and pause buttons

    private ImageButton mPlayButton;
    /**
     * The play and pause buttons are looked up once, when first needed; updatePlayPause shows one
     * and hides the other.
     */
    private ImageButton mPauseButton;

    /**
     * The same click listener serves both OK and Cancel and tells them apart by the which
     * argument; the cancel listener covers the back key or a tap outside the dialog.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Apply theme colors

    private int mAccentColor = -536870913;
    /**
     * Both colors start at the same fixed value and are replaced by applyColors, which onCreate
     * calls with -1.
     */
    private int mToolbarColor = -536870913;
    /**
     * Background color of the music_controls bar, taken from the primary color in
     * applyThemeColors.
     */
    private int mControlsColor;

    /**
     * Pause is shown only when playback has started and the service holds this screen's playlist;
     * otherwise play is shown. For example, if the service is playing another list, started is
     * true but mine is false, so the play button stays visible.
     */
    private void updatePlayPause(boolean started) {
        boolean mine = (started && isMyPlaylist());
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (mine) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (mine) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A primaryColor of -1 leaves the controls background unchanged; the accent color goes on to
     * applyColors, where -1 means it is taken from the theme.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            mControlsColor = primaryColor;
            LinearLayout llMusic = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusic != null) {
                llMusic.setBackgroundColor(mControlsColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * Works out the accent color first, then the toolbar color from it, and tints every control.
     * The order matters because mToolbarColor is derived from the final mAccentColor.
     */
    private void applyColors(int accentColor) {

        // With -1 the accent is the text color of the toolbar theme; if the toolbar_theme
        // attribute resolves to 0, mAccentColor keeps its previous value.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                mAccentColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            mAccentColor = accentColor;
        }

        // With no toolbar theme the toolbar color equals the accent; otherwise it is the theme's
        // inactive variant of the accent, used for the shuffle and repeat buttons when they are
        // off.
        mToolbarColor = mAccentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            mToolbarColor = ThemeUtils.getInactiveColor(toolbarContext, mAccentColor);
        }

        // Apply the color to the music controls.

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(mAccentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(mAccentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the toolbar color here; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the accent when a mode is active.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(mAccentColor);
        }
    }

    // View.OnClickListener

    @Override
    public void onClick(View v) {

        // Clicks route by view id. Play, pause and stop only act once the service is bound; prev
        // and next act on the service when it is playing this list, and otherwise only move the
        // local cursor.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // The local playlist is handed to the service before the play intent so the
                    // TRACK_INDEX extra indexes into this list; retryCount is reset for the new
                    // play request.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    // With no local playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio179853");
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isMyPlaylist() is true only when mAudioService is non-null, so this branch can
                // use the service without checking it.
                if (isMyPlaylist()) {
                    Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                    startService(intent);
                } else {
                    // When the service is not playing this list, only the highlighted row moves
                    // and nothing starts playing; notifyDataSetChanged redraws the rows to show
                    // the new current item.
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isMyPlaylist()) {
                    Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF, each
                // with a toast.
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
                    default:
                        break;
                }
            }
        }
    }

    // ContextMenuListener

    private boolean mRingtoneAllowed = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected; of the four, only mShareAllowed starts true.
     */
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    private boolean mShareAllowed = true;

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item gets the
                // generic header and no info entry.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (mRingtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATIONSND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmAllowed) {
                menu.add(MENU_GROUP_ALARMSND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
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
     * Rotation of the default display, captured at the end of onCreate; -1 until then.
     */
    private int mDisplayRotation = -1;

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // With no service playlist, the given playlist is simply handed over; otherwise the
        // service's current track is carried into the new list before the handover.
        if (mAudioService != null && playlist != null) {
            Playlist svcPlaylist = mAudioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service list matches mPlaylist (callers pass mPlaylist itself), the
                // index work is skipped and only playerState is copied.
                if (!svcPlaylist.matches(mPlaylist)) {
                    if (!svcPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is playing; otherwise the current item is searched in the new list, first as
                    // an item, then by URI. For example, service index 3 whose track now sits at 5
                    // in the reloaded list becomes index 5.
                    int index = svcPlaylist.getCurrentIndex();
                    // If the service has no current item, index becomes -1, isValidIndex rejects
                    // it, and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem current = mAudioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes on the service's playback state, so rows can show playing
                // or paused correctly.
                playlist.playerState = mAudioService.getState();
            }
            // Reached even when the service had no playlist; retryCount is reset for the new list.
            mAudioService.setPlaylist(playlist);
            mAudioService.retryCount = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR hides the progress
     * indicator only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it records whether the service had no
                // list or was playing the previous local one; only then is the new list forced
                // onto the service below.
                boolean doService = (mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes its result through a static slot rather than the intent; the
                // modes read from preferences overwrite whatever modes the loaded list carried.
                Playlist playlist = Audio179853_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back through the manager's SAVE action.
                    savePlaylist();
                    if (doService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the elapsed time starts blinking just
                    // as it would after a Paused broadcast.
                    if (mAudioService != null && isMyPlaylist()) {
                        if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
                            if (mBlinker != null) {
                                mBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist leads to rebuilding it from the resource
                // arrays; expandPlaylist also shows the progress spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but without saving or seek-bar refresh, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean doService = (mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio179853_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (doService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            } else if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; with a missing extra the broadcast
                // is ignored.
                String statusType = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
                if (statusType != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusType);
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
     * Handles one step of setting a track as a system sound. Type 1 is ringtone, 2 notification
     * and 3 alarm, and the type doubles as the permission request code that
     * onRequestPermissionsResult switches on. The pending type and row are stored so the later
     * permission result can finish the job.
     */
    private void requestRingtonePermission(int type, int itemPosition) {
        mPendingType = type;
        mPendingPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is mPendingType, so the result comes back to
                                // case 1, 2 or 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio179853.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                mPendingType = -1;
                                mPendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingType = -1;
                        mPendingPosition = -1;
                    }
                };
                // The explanation dialog appears only when the system says a rationale should be
                // shown; declining or cancelling clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Storage permission is already granted, so the sound is set at once and the pending
            // values are cleared.
            switch (type) {
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPendingType = -1;
            mPendingPosition = -1;
        }
    }

    /**
     * Asks the user to grant system-settings write access before the storage step.
     * onActivityResult with SETTINGS_REQUEST_CODE checks canWriteSettings again and resumes with
     * requestRingtonePermission using the stored pending values.
     */
    private void requestSettingsPermission(int type, int itemPosition) {
        mPendingType = type;
        mPendingPosition = itemPosition;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this application's own
                        // package.
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        mPendingType = -1;
                        mPendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPendingType = -1;
                mPendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Handles the long-press menu. The item id is the row position set in onCreateItemContextMenu,
     * and the group id picks the action. Any handled group returns true, even if its checks
     * stopped it from doing anything; an unknown group or an id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret;

        // A position of -1 cannot name a row, so such items go straight to super.
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (mRingtoneAllowed) {
                        // The sound actions run as a chain: settings write access first, then
                        // storage permission, then setAsSound.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemPosition);
                        } else {
                            requestSettingsPermission(1, itemPosition);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATIONSND:
                    if (mNotificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemPosition);
                        } else {
                            requestSettingsPermission(2, itemPosition);
                        }
                    }
                    break;
                case MENU_GROUP_ALARMSND:
                    if (mAlarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemPosition);
                        } else {
                            requestSettingsPermission(3, itemPosition);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (mShareAllowed) {
                        Intent shareIntent = null;
                        if (mPlaylist != null) {
                            AudioItem selected = mPlaylist.getItem(itemPosition);
                            if (selected != null) {
                                // The share text comes from buildTitle, with the app name used as
                                // a fallback.
                                String text = buildTitle(selected);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AdsConfig.getAppName(this, mAppNameId));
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
                // Both play groups start the chosen row through playTrack in the same way.
                case MENU_GROUP_PLAY:
                    playTrack(itemPosition);
                    Analytics.logEvent("Audio", "Play", "Audio179853");
                    break;
                case MENU_GROUP_QUEUE_AND_PLAY:
                    playTrack(itemPosition);
                    Analytics.logEvent("Audio", "Play", "Audio179853");
                    break;
                // Opening the progress dialog is what starts the fetch: onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO reads mPendingItem and launches the matching task.
                case MENU_GROUP_TRACK_INFO:
                    if (mPlaylist != null) {
                        AudioItem selected = mPlaylist.getItem(itemPosition);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            mPendingItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads only items that are downloadable and not live streams. It calls the
                // bound cache service directly when one exists; otherwise it starts
                // AudioCacheService with a DOWNLOAD intent and AUTOPLAY true.
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (mPlaylist != null) {
                        AudioItem selected = mPlaylist.getItem(itemPosition);
                        if (selected != null) {
                            if (selected.isDownloadable()) {
                                if (!selected.type.isLiveStream()) {
                                    if (mCacheService != null) {
                                        mCacheService.download(selected.uri, false, true);
                                    } else {
                                        Intent intent = new Intent(
                                            "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selected.uri);
                                        intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    Analytics.logEvent("Audio", "Play", "Audio179853");
                                }
                            }
                        }
                    }
                    break;
                // Same as cache-and-play but with autoplay false, so the download only fills the
                // cache.
                case MENU_GROUP_CACHE_NO_PLAY:
                    if (mPlaylist != null) {
                        AudioItem selected = mPlaylist.getItem(itemPosition);
                        if (selected != null) {
                            if (selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if (mCacheService != null) {
                                    mCacheService.download(selected.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                        "com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                case MENU_GROUP_CACHE_CANCEL:
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem selected = mPlaylist.getItem(itemPosition);
                        if (selected != null) {
                            mCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // none is bound.
                case MENU_GROUP_CACHE_DELETE:
                    if (mPlaylist != null) {
                        AudioItem selected = mPlaylist.getItem(itemPosition);
                        if (selected != null) {
                            if (mCacheService != null) {
                                mCacheService.deleteItem(selected.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Resets a row's saved playback progress to zero. If the row is the current track
                // of the list the service is playing, the service also seeks to 0 with autoplay
                // off; otherwise only the cache record changes, and only when the cache service is
                // bound.
                case MENU_GROUP_CACHE_SET_PROGRESS:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean refreshList = false;
                        // Both conditions must hold: the service plays this list and this row is
                        // its current index.
                        if ((mPlaylist.isSameAs(mAudioService.getPlaylist())) &&
                                mPlaylist.isCurrentIndex(itemPosition)) {
                            mAudioService.retryCount = 0;
                            mAudioService.setAutoPlay(false);
                            mAudioService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setItemProgress(mPlaylist.getUri(itemPosition), 0);
                            }
                            refreshList = true;
                        } else if (mCacheService != null) {
                            mCacheService.setItemProgress(mPlaylist.getUri(itemPosition), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Pause and stop act only on the current track of the list the service is playing;
                // for any other row nothing happens, yet the item still counts as handled.
                case MENU_GROUP_CACHE_PAUSE:
                    if (mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(itemPosition)) {
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoPlay(false);
                        Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_CACHE_STOP:
                    if (mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(itemPosition)) {
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoPlay(false);
                        Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                        startService(intent);
                    }
                    break;
                // Groups not listed here, including those the base class may add, are passed to
                // super and its result is returned.
                default:
                    return super.onContextItemSelected(item);
            }
            ret = true;
        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    // ItemClickListener

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports NO_POSITION as -1.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Audio", "Play", "Audio179853");
        }
    }

    // Activity overrides

    @Override
    protected final String getActivityTitle() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads depend on the shared static helper, queried with the fixed key "none".
        return sAdHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and decides how the playlist is obtained. If the manager is idle and the
     * playlist is not expandable, it is built synchronously from resource arrays; if it is
     * expandable, a load is requested. If the manager is already busy, only the flags are set and
     * the pending broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setActivityTitle(R.string.Audio179853_activity_title);

        int additionaLayout = R.layout.music_controls;
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The music_controls ViewStub is replaced by the music_controls layout; with NO_ID as
            // the inflated id, the inflated root keeps the id from its own layout file.
            stub.setLayoutResource(additionaLayout);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been cached, so they are looked up only when still null;
        // every control routes to onClick.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        int rvLayoutId = R.id.recycler;
        mRecyclerView = (RecyclerView)findViewById(rvLayoutId);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip relayout of itself.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // restoredState becomes true when the track-info dialog was open or a fetch was pending;
        // it decides the maximum age used for the load below.
        boolean restoredState = false;

        // Values restored here match the keys written in onSaveInstanceState; a null bundle means
        // a fresh start.
        if (icicle != null) {
            mShowingTrackInfo = icicle.getBoolean(ARG_SHOWINGTRACKINFO);
            restoredState = mShowingTrackInfo;
            mLastBadHtml = icicle.getString(ARG_LAST_BAD_7HTML);
            mPendingItem = (AudioItem) icicle.getParcelable(ARG_GETTINGTRACKINFO);
            if (mPendingItem != null) {
                restoredState = true;
            }
            mTrackInfoTitle = icicle.getString(ARG_TRACKINFOTITLE);
            mTrackInfoAlbum = icicle.getString(ARG_TRACKINFOALBUM);
            mTrackInfoArtist = icicle.getString(ARG_TRACKINFOARTIST);
            mTrackInfoYear = icicle.getString(ARG_TRACKINFOYEAR);
            mTrackInfoShoutcast = icicle.getString(ARG_TRACKINFOSHOUTCAST);
            mTrackInfoDescription = icicle.getString(ARG_TRACKINFODESC);
            mTrackInfoScrollY = icicle.getInt(ARG_TRACKINFOSCROLLY, 0);

            // The saved status text is put back in the title view at once, before the service
            // reconnects.
            mStatusText = icicle.getString(ARG_STATUSTEXT);
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            // These three flags decide whether the options menu keeps the refresh item and shows
            // its spinner.
            mStartProgressWhenActionReady = icicle.getBoolean(ARG_START_PROGRESS_WHEN_ACT_READY);
            mNeedRefreshAction = icicle.getBoolean(ARG_NEED_REFRESH_ACTION);
            mPlaylistIsExpandable = icicle.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        }

        // Set false here, so neither refreshList nor onServiceConnected starts track 0
        // automatically.
        mNeedsReload = false;

        // A manager that is already loading or expanding will broadcast its result, so a second
        // request is not sent.
        if (!Audio179853_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager service; other playlists are built right
            // here.
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio179853_track_types, R.array.Audio179853_track_files);
            if (!mPlaylistIsExpandable) {
                // The builder reads the file, title, description and type arrays and takes the
                // current saved modes, so the built list starts in the user's shuffle and repeat
                // state.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio179853/playlist_555919_531164_179853";
                builder = builder.fromResources(this,
                        R.array.Audio179853_track_files,
                        R.array.Audio179853_track_titles,
                        R.array.Audio179853_track_descriptions,
                        R.array.Audio179853_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                mPlaylist = builder.build();
                refreshList();
            } else {
                // With nothing restored, a saved file up to one day old (86400000 ms) is asked
                // for; when a dialog or fetch is being restored, 0 is passed.
                boolean delayLoading = (!mShowingTrackInfo && !restoredState);
                mNeedRefreshAction = true;
                loadPlaylist(delayLoading ? 86400000L : 0L);
            }
        } else {
            // On recreation these flags came from the bundle; on a fresh start they are recomputed
            // while the manager is busy.
            if (icicle == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio179853_track_types, R.array.Audio179853_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            // The spinner is shown only for an expansion, not for a plain load.
            if (Audio179853_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once and stored in mDisplayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }
        // -1 makes applyColors take the accent from the toolbar theme.
        applyColors(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's broadcasts and updates the control bar. Every action is ignored
     * unless the service is playing this screen's playlist, so another screen's playback leaves
     * this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action, stateType, text, message;
            int position;

            action = intent.getAction();
            // This check comes before any action is examined, so position and text updates for
            // another list do not reach this screen.
            if (isMyPlaylist()) {
                if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action)) {
                    stateType = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra is ignored.
                    if (stateType == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        // Enum.valueOf throws for a name that is not a PlaybackState; the catch
                        // turns that into a silent return.
                        state = AudioService.PlaybackState.valueOf(stateType);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the service's now-playing text, switches to pause, stops
                        // blinking and resets the seek bar and elapsed time to 0:00 before the new
                        // track reports a position.
                        case Preparing:
                            if (mAudioService != null) {
                                setTrackTitle(mAudioService.getNowPlayingText());
                            }
                            // Show the pause button
                            updatePlayPause(true);
                            // Show the elapsed time TextView
                            if (mBlinker != null && mElapsedText != null) {
                                mBlinker.stop();
                                mElapsedText.setVisibility(View.VISIBLE);
                            }
                            // Reset the seek bar
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            break;
                        // updateSeekBar sets the maximum and position and schedules the
                        // once-a-second updater while playing.
                        case Playing:
                            updateSeekBar();
                            // Show the pause button
                            updatePlayPause(true);
                            // Stop the blinking and show the elapsed time TextView
                            if (mBlinker != null && mElapsedText != null) {
                                mBlinker.stop();
                                mElapsedText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the elapsed time; the seek bar
                        // keeps its position.
                        case Paused:
                            // Show the play button
                            updatePlayPause(false);
                            // Blink the elapsed time TextView
                            if (mBlinker != null) {
                                mBlinker.start();
                            }
                            break;
                        // onStop sets mSeekBar to null, so it is looked up again before being
                        // reset.
                        case Stopped:
                            // Reset the seek bar
                            if (mSeekBar == null) {
                                mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            // Show the play button
                            updatePlayPause(false);
                            // Stop the blinking and show the elapsed time TextView
                            if (mBlinker != null && mElapsedText != null) {
                                mBlinker.stop();
                                mElapsedText.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // placeholder.
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every handled state change redraws the rows so each row's play state matches
                    // the service.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is applied only while the seek bar is known; TimeFormatter
                    // turns it into the elapsed text.
                    if (mSeekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string. Otherwise, while the
                    // service is stopped and the title is not already no_track, the text is
                    // blanked; for example a stopped service sending "Song A" over "Song B" leaves
                    // the title empty.
                    text = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title unchanged.
                    message = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Group ids name the context-menu action while item ids carry the row position, so each group
     * value must stay distinct.
     */
    private static final int MENU_GROUP_RINGTONE = Menu.FIRST;
    private static final int MENU_GROUP_NOTIFICATIONSND = Menu.FIRST + 1;
    private static final int MENU_GROUP_ALARMSND = Menu.FIRST + 2;
    private static final int MENU_GROUP_SHARE = Menu.FIRST + 3;
    private static final int MENU_GROUP_TRACK_INFO = Menu.FIRST + 5;
    private static final int MENU_GROUP_CACHE_AND_PLAY = Menu.FIRST + 10;
    private static final int MENU_GROUP_CACHE_NO_PLAY = Menu.FIRST + 11;
    private static final int MENU_GROUP_CACHE_CANCEL = Menu.FIRST + 12;
    private static final int MENU_GROUP_PLAY = Menu.FIRST + 13;
    private static final int MENU_GROUP_QUEUE_AND_PLAY = Menu.FIRST + 14;
    private static final int MENU_GROUP_CACHE_PAUSE = Menu.FIRST + 15;
    private static final int MENU_GROUP_CACHE_STOP = Menu.FIRST + 16;
    private static final int MENU_GROUP_CACHE_SET_PROGRESS = Menu.FIRST + 17;
    private static final int MENU_GROUP_CACHE_DELETE = Menu.FIRST + 18;

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    //Bundle-related constants
    private static final String ARG_SHOWINGTRACKINFO = "ShowingTrackInfo";
    /**
     * The bundle keys must match between onSaveInstanceState and onCreate.
     */
    private static final String ARG_LAST_BAD_7HTML = "LastBad7Html";
    private static final String ARG_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String ARG_TRACKINFOTITLE = "TrackInfoTitle";
    private static final String ARG_TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String ARG_TRACKINFOARTIST = "TrackInfoArtist";
    private static final String ARG_TRACKINFOYEAR = "TrackInfoYear";
    private static final String ARG_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String ARG_TRACKINFODESC = "TrackInfoDescription";
    private static final String ARG_TRACKINFOSCROLLY = "TrackInfoScrollY";
    private static final String ARG_START_PROGRESS_WHEN_ACT_READY = "StartProgressWhenActionReady";
    private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String ARG_STATUSTEXT = "StatusText";
    /**
     * Each receiver is non-null only between registration in onStart and unregistration in onStop;
     * the null checks in onStart stop a second registration.
     */
    private AudioServiceReceiver mAudioReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Set by mCacheConnection; mCacheService stays null until that connection completes.
     */
    private boolean mCacheBound;
    /**
     * Most cache actions use this when bound and fall back to intents for AudioCacheService when
     * it is null.
     */
    private AudioCacheService mCacheService;
    /**
     * onStop cancels and drops this task.
     */
    private CacheSyncTask mCacheTask;

    /**
     * False with no cache service or an empty URI; otherwise true only when a file exists at the
     * service's path for the URI.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return mCacheService != null && uri != null && uri.length() > 0 && new File(mCacheService.getPath(uri)).exists();
    }

    /**
     * Background reconciliation of cache records with disk and playback. A saved record whose file
     * is gone, or whose caching is disabled, is marked unsaved. QUEUED items resume when
     * auto-download is on, and stale PLAYING or STREAMING rows are stopped. The current item gets
     * its live state from the service. The result is a dirty flag that triggers one adapter
     * refresh.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Audio179853 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            int count;
            boolean dirty = false;
            // With no playlist or no bound cache service, nothing is reconciled and false is
            // returned.
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean resume = CacheSettings.isAutoDownloadEnabled();
                if (activity.mAudioService != null) {
                    // When the service plays another list, current becomes AudioItem.empty(), so
                    // the isCurrent comparisons below run against that item instead of null.
                    boolean amPlaying = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
                    AudioItem current = (amPlaying ? activity.mAudioService.getCurrentItem() : AudioItem.empty());
                    count = activity.mPlaylist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop stops
                    // it between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem ai = activity.mPlaylist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            // isCurrent marks the row the service is playing; it decides which
                            // PLAYING or STREAMING records are stale.
                            boolean isCurrent = ai.matches(current);
                            if (activity.mCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // Example: with caching disabled, cachedVersion is false even
                                    // if the file exists, so the saved flag is cleared.
                                    boolean cachedVersion = (cachingEnabled && activity.isCachedFileOnDisk(uri));
                                    if (!cachedVersion) {
                                        activity.mCacheService.setSaved(uri, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is downloaded again only when auto-download is on
                                // and the item is downloadable and not live; the else branch
                                // handles stale playing states.
                                if (resume && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.mCacheService.download(ai.uri, false, false);
                                    }
                                } else {
                                    // A record left PLAYING or STREAMING for a row the service is
                                    // not playing is set to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!amPlaying || !isCurrent) {
                                            activity.mCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            dirty = true;
                                        }

                                    }
                                }
                            }
                            // The current item's status is set from the service here whether or
                            // not the cache already contained its URI; a prepared but idle
                            // service, neither playing nor paused, changes nothing.
                            if (amPlaying && isCurrent) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved flags are checked; playback
                    // states are left as they are.
                    count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem ai = activity.mPlaylist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.mCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean cachedVersion = (cachingEnabled &&
                                        activity.isCachedFileOnDisk(uri));
                                    if (!cachedVersion) {
                                        activity.mCacheService.setSaved(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is returned boxed because the raw AsyncTask signature works with Object.
            return Boolean.valueOf(dirty);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean flag = (Boolean)result;
            // A cancelled task skips the refresh.
            if (!this.isCancelled()) {
                if (flag) {
                    if (activity.mRecyclerView != null) {
                        RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}

    }

    /**
     * On connect, the binder's serviceRef provides the cache service, and requestPlay is called
     * with this screen's cache file name.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder)service;
            mCacheService = (AudioCacheService)binder.serviceRef.get();
            mCacheBound = true;
            mCacheService.requestPlay("Audio179853_cache.dat");
        }

        // Disconnect clears the bound flag and mPlaybackDialog; mCacheService itself is left as it
        // was.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCacheBound = false;
            mPlaybackDialog = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started on pause,
     * and stopped on play, stop and in onDestroy, whose callers also make the view visible again.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (mElapsedText != null) {
                if (mBlinkOn) {
                    mElapsedText.setVisibility(View.VISIBLE);
                } else {
                    mElapsedText.setVisibility(View.INVISIBLE);
                }
                mBlinkOn = !mBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed text from the service, then reposts itself on the seek
     * bar one second later while the service is playing. The chain ends once playback stops or the
     * seek bar or service is gone.
     */
    private Runnable mProgressUpdater = new Runnable() {
            @Override
            public void run() {
                if (mAudioService != null) {
                    if (mSeekBar != null) {
                        int progress = mAudioService.getPosition();
                        // A position of -1 shows 0:00; setProgress clamps the -1 to the seek bar's
                        // minimum.
                        if (progress != -1) {
                            mSeekBar.setProgress(progress);
                            setElapsedTime(TimeFormatter.format(progress));
                        } else {
                            mSeekBar.setProgress(progress);
                            setElapsedTime("0:00");
                        }
                        // Posting through the seek bar runs the next tick on the main thread with
                        // the view's own handler.
                        if (mAudioService.isPlaying()) {
                            mSeekBar.postDelayed(mProgressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Created during construction on the main thread, so it is bound to the main looper; runnables
     * posted to it from other threads touch views safely from that thread.
     */
    private final Handler mHandler = new Handler();

    // Variables

    private boolean mBlinkOn = false;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; a service disconnect leaves it in
     * place.
     */
    private AudioService mAudioService;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it, and
     * it is saved across recreation.
     */
    private boolean mShowingTrackInfo;
    /**
     * After onServiceConnected this may be the very object the service holds, so the service and
     * the list share one current index.
     */
    private Playlist mPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader mPlaybackDialog;
    private SeekBar mSeekBar;
    private TextView mElapsedText;
    private TextView mTotalText;
    private TextView mTitleText;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast mToast = null;

    /**
     * mServiceBound is true after the connection callback; mBindRequested is true from the
     * bindService call onward, so the bind is not repeated while it is pending; onStop resets
     * both.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;

    private boolean mShowShare = true;
    /**
     * -1 means no pending sound request; otherwise the type (1 to 3) and row wait for a permission
     * or settings result.
     */
    private int mPendingType = -1;
    private int mPendingPosition = -1;

    /**
     * Read from preferences in each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * Passed to AdsConfig.getAppName for the share fallback text.
     */
    int mAppNameId = -1;

    /**
     * Makes the row current and asks the service to play it with the row index. If the service is
     * not bound yet, it binds with the same intent, and onServiceConnected refreshes the seek bar;
     * with no service reference at all, only the local cursor moves.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter; only a non-null item lets playback start, so
        // an adapter must already be set.
        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        AudioItem ai = (adapter != null ? adapter.getItem(index) : null);
        // The play intent goes out only while mAudioService is set, and autoplay is turned off for
        // this explicit choice.
        if (ai != null) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.retryCount = 0;
                mAudioService.setAutoPlay(false);
                Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
                startService(intent);

                // Clear mTitleText so updateSeekBar will set the title.
                mTitleText = null;
                // Update the UI, which will set the title text if bound.
                if (!mServiceBound) {
                    // Binding with the play intent both starts the service action and delivers the
                    // connection callback that updates the UI.
                    mBindRequested = true;
                    bindService(intent, mPlayerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Last text put in the title view; it is saved to the bundle and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String mStatusText;

    /**
     * Records the text even when the view is missing, so it can be saved and restored later.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTitleText == null) {
            mTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (mTitleText != null) {
            mTitleText.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers pass exactly these.
     */
    private String getSoundTypeName(int type) {
        String retValue;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                retValue = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retValue = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retValue = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retValue;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result to the
     * JSON file. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner
     * is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179853_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio179853/playlist_555919_531164_179853";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Playlist model = builder.build();
        // The model, with path and current modes, is placed in the manager's static slot before
        // the service starts; the receiver later reads the result back through getCurrentPlaylist.
        Audio179853_PlaylistManager.setCurrentPlaylist(model);
        // Resource ids, not their contents, are sent, so the service reads the arrays itself.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179853_track_files);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179853_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179853_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179853_track_types);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179853_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file once expansion ends, which is
        // why the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, and
     * later only swaps its playlist; it then restores the scroll position and may auto-play track
     * 0.
     */
    private void refreshList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio179853));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
            // Scroll the list to wherever it was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The row saved by savePosition in the activity's own preferences, e.g. 7, is
                // scrolled to; with nothing saved it is 0.
                int index = prefs.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(index);
                }
            }
            // Auto-play runs only when mNeedsReload is set, and the flag is cleared afterwards so
            // it happens once.
            if (mNeedsReload && mPlaylist != null && mAudioService != null) {
                boolean svcPlaylistEqualsMine = mPlaylist.isSameAs(mAudioService.getPlaylist());
                // Track 0 plays when the service is stopped, or paused on a different list; a
                // pause on this list is left alone.
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !svcPlaylistEqualsMine)) {
                    playTrack(0);
                }
                mNeedsReload = false;
            }
        }
    }

    // Get/set shuffle/repeat settings

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the saved mode name, defaulting to OFF. Enum.valueOf throws on an unknown name, so
        // the fallback chain below runs only when the preferences object itself is null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String refText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(refText);
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
        // key.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String refText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(refText);
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // ServiceConnection implementation

    private ServiceConnection mPlayerConnection = new ServiceConnection() {

        // On connect the service is stored, the seek bar is refreshed, and blinking starts if
        // paused. The playlists are then synced: a non-empty service list that is the same as this
        // one is adopted, and with none or an empty one this screen's list is given to the
        // service. Finally track 0 may play and the indicators are refreshed.
        @Override
        public void onServiceConnected(ComponentName uri, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            mAudioService = (AudioService)serviceBinder.serviceRef.get();
            mServiceBound = true;

            // Set the seek bar progress, duration, and current position
            updateSeekBar();

            // Blink the elapsed time TextView while paused
            if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }

            // Sync the playlist with the service.
            if (mPlaylist != null && mAudioService != null) {
                // A non-empty service list that is not the same as this one is left alone on both
                // sides, so another screen's playback continues.
                Playlist svcPlaylist = mAudioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Adopting the service's own object keeps its current index and play state,
                    // and the adapter is switched to it.
                    if (mPlaylist.isSameAs(svcPlaylist)) {
                        mPlaylist = svcPlaylist;
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is filled with this one, with autoplay
                    // off so nothing starts yet.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);
                }
                // Consumes the one-time reload request set elsewhere and starts track 0.
                if (mNeedsReload) {
                    playTrack(0);
                    mNeedsReload = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here; mAudioService is kept.
        @Override
        public void onServiceDisconnected(ComponentName uri) {
            mServiceBound = false;
        }
    };

    /**
     * Stores the first fully visible row (0 when none is) along with the player state and current
     * track in the activity's private preferences; refreshList reads listIndex back.
     */
    private void savePosition() {
        if (mLayoutManager != null) {
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central gate for acting on the service: true only when bound and the service's playlist
     * is the same as this one.
     */
    private boolean isMyPlaylist() {
        return (mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime grant exists, so writing system settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Reports true when the telephony service is unavailable and false only when the phone type is
     * NONE.
     */
    private boolean hasTelephony() {
        boolean ret = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // A NONE phone type denotes no cellular hardware.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }
        return ret;
    }

    // Progress indicator-related stuff

    private void showProgressIndicator() {
        // If the refresh menu item does not exist yet, a flag is left so onCreateOptionsMenu shows
        // the spinner once the menu is built; the flag is also saved across recreation.
        if (mRefreshItem != null) {
            MenuItemCompat.setActionView(mRefreshItem, R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * Always clears the deferred-spinner flag, so a later menu build does not show the spinner
     * again.
     */
    private void hideProgressIndicator() {
        if (mRefreshItem != null) {
            MenuItemCompat.setActionView(mRefreshItem, null);
        }
        mStartProgressWhenActionReady = false;
    }

    // Options menu callbacks

    private MenuItem mRefreshItem;

    /**
     * Handles the options menu. Share builds its text from the service or the local playlist,
     * refresh saves the scroll position and re-expands, and the shuffle and repeat items set their
     * modes. Items that leave ret false also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // A prepared service supplies the text even when it plays another list; a remote
                // current item's URI is appended after a space.
                if (mAudioService != null && mAudioService.isPrepared()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // Without a prepared service the text comes from the local current item, and
                    // only when an index is selected.
                    if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentItem = mPlaylist.getCurrentItem();
                        text = buildTitle(currentItem);
                    }
                }
                // The app name fallback also covers a service title equal to the no_track string.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AdsConfig.getAppName(this, mAppNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                ret = true;
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    Intent svcIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(svcIntent);
                }
                ret = true;
                break;
            // The scroll row is saved before expansion so refreshList can return to it when the
            // new list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                ret = true;
                Analytics.logEvent("Audio", "Refresh", "Audio179853");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            // The shuffle items leave ret false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices apply only when a local playlist exists.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            // This item always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    // Seek bar stuff

    private void updateSeekBar() {
        // Looks the seek bar up again on every call, since onStop sets it to null. It is enabled
        // only while the service plays this list, and then it reads duration and position,
        // installs the drag listener and updates play and pause; otherwise it is disabled.
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // isMyPlaylist already implies a non-null service; before preparation the bar stays
            // enabled at 0.
            if (mAudioService != null && isMyPlaylist()) {
                mSeekBar.setEnabled(true);
                // Get the duration and current progress and set them in the seek bar.
                // Set the seek bar progress only if the service is prepared, otherwise set the
                // progress to 0.
                if (mAudioService.isPrepared()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // A null mTitleText, as left by playTrack or onStop, is the signal to refresh
                    // the title from the service.
                    if (mTitleText == null) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int progress = mAudioService.getPosition();
                    if (progress != -1) {
                        mSeekBar.setProgress(progress);
                        setElapsedTime(TimeFormatter.format(progress));
                    } else {
                        mSeekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                    int duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Post an updater to refresh the seek bar every second.
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                // A new listener is set on every call; it replaces any earlier one.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater have fromUser
                        // false and do not feed back into the service. The seek also needs the
                        // service to still play this list, while the elapsed text follows the drag
                        // in either case.
                        if (fromUser) {
                            if (mAudioService != null) {
                                if (isMyPlaylist()) {
                                    mAudioService.seekTo(progress);
                                }
                                setElapsedTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause follow the service's current playing state.
                updatePlayPause(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Both time setters look their view up only once and do nothing if the view is missing.
     */
    private void setElapsedTime(String text) {
        if (mElapsedText == null) {
            mElapsedText = (TextView)findViewById(R.id.time_current);
        }
        if (mElapsedText != null) {
            mElapsedText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (mTotalText == null) {
            mTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalText != null) {
            mTotalText.setText(text);
        }
    }

    // Playlist

    private void savePlaylist() {
        // Saving goes through the manager service, which reads the list from its static slot;
        // completion is broadcast as PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.action.SAVE", null, this, Audio179853_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179853_playlist.json");
        Audio179853_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * When true, the next refreshList or service connection starts track 0 once; onCreate sets it
     * false.
     */
    private boolean mNeedsReload;
    /**
     * Whether the playlist is managed by Audio179853_PlaylistManager; it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Set when the spinner was asked for before the refresh item existed.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean mNeedRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mRetainingConfig;
    /**
     * Created in onCreate; used to save and restore the list's scroll position.
     */
    protected LinearLayoutManager mLayoutManager;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the dialog state, the pending fetch, the bad-URL marker and the menu flags under the
     * keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item is saved only when a fetch was under way; onCreate treats its presence as
        // restored state.
        if (mPendingItem != null) {
            outState.putParcelable(ARG_GETTINGTRACKINFO, mPendingItem);
        }
        outState.putString(ARG_LAST_BAD_7HTML, mLastBadHtml);
        outState.putBoolean(ARG_SHOWINGTRACKINFO, mShowingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is written and onCreate restores 0.
        if (mShowingTrackInfo) {
            if (mTrackInfoView != null) {
                View v = mTrackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    mTrackInfoScrollY = v.getScrollY();
                    outState.putInt(ARG_TRACKINFOSCROLLY, mTrackInfoScrollY);
                }
            }
        }
        outState.putString(ARG_TRACKINFOTITLE, mTrackInfoTitle);
        outState.putString(ARG_TRACKINFOALBUM, mTrackInfoAlbum);
        outState.putString(ARG_TRACKINFOARTIST, mTrackInfoArtist);
        outState.putString(ARG_TRACKINFOYEAR, mTrackInfoYear);
        outState.putString(ARG_TRACKINFOSHOUTCAST, mTrackInfoShoutcast);
        outState.putString(ARG_TRACKINFODESC, mTrackInfoDescription);
        outState.putBoolean(ARG_START_PROGRESS_WHEN_ACT_READY, mStartProgressWhenActionReady);
        outState.putBoolean(ARG_NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);
        outState.putString(ARG_STATUSTEXT, mStatusText);
    }

    /**
     * The first visible row is saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        mRetainingConfig = false;
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens on return. After
     * an expansion the list is expanded again; after a save the file is loaded with a one-day
     * maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable) {
            AdManager.refresh();
            // The status is read from the manager, not from this activity's fields.
            PlaylistStatus status = Audio179853_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is busy, cancels the cache task, unbinds the audio
     * service and unregisters the three receivers. It also drops cached views so later code looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable) {
            // Skipped while the manager is saving or expanding, which avoids a second write during
            // a save or expansion.
            boolean save = !Audio179853_PlaylistManager.isSavingOrExpanding(this);
            if (save) {
                savePlaylist();
            }
        }

        // cancel(true) also lets the cache loop stop between items.
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }

        // Only an established binding is unbound; both flags are reset so onStart binds again.
        if (mServiceBound) {
            unbindService(mPlayerConnection);
            mServiceBound = false;
            mBindRequested = false;
        }

        if (mAudioReceiver != null) {
            unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }

        if (mRingtoneReceiver != null) {
            unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }

        if (mPlaylistReceiver != null) {
            unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        // Clearing mTitleText makes the next updateSeekBar take the title from the service.
        mTitleText = null;
        mSeekBar = null;

        // Any spinner is removed, and the deferred flag is cleared with it.
        hideProgressIndicator();
    }

    /**
     * Binds the audio service once and registers receivers for service, ringtone and
     * playlist-manager broadcasts. It then refreshes the seek bar, which stays disabled until the
     * connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read fresh each time the screen starts.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to Player service.
        if (!mServiceBound) {
            // mBindRequested stops a second bindService while an earlier bind is still waiting for
            // its connection.
            if (!mBindRequested) {
                mBindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed; the START action and player type
                // 0 travel in the bind intent.
                Intent svcIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
                svcIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
                bindService(svcIntent, mPlayerConnection, BIND_AUTO_CREATE);
            }
        }

        if (mAudioReceiver == null) {
            String[] filterActions = new String[] {
                "com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED",
                "com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED",
                "com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED",
                "com.mivorio.dev531164.app555919.broadcast.ERROR" };
            // The filter is built from the first action and extended with the rest.
            IntentFilter filter = new IntentFilter(filterActions[0]);
            for (int i = 1; i < filterActions.length; i++) {
                filter.addAction(filterActions[i]);
            }
            // An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, so
            // plain broadcasts are received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                registerAppReceiver(mAudioReceiver, filter);
            }
        }

        if (mRingtoneReceiver == null) {
            String[] filterActions = new String[] {
                    "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET",
                    "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR"};
            IntentFilter filter = new IntentFilter(filterActions[0]);
            for (int i = 1; i < filterActions.length; i++) {
                filter.addAction(filterActions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                registerAppReceiver(mRingtoneReceiver, filter);
            }
        }

        if (mPlaylistReceiver == null) {
            String[] filterActions = new String[] {
                    "com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.mivorio.dev531164.app555919.Audio179853.PlaylistManager.broadcast.ERROR"};
            IntentFilter filter = new IntentFilter(filterActions[0]);
            for (int i = 1; i < filterActions.length; i++) {
                filter.addAction(filterActions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                registerAppReceiver(mPlaylistReceiver, filter);
            }
        }

        // Refreshes with whatever service reference already exists; the first bind updates again
        // in onServiceConnected.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Continues the sound chain after the write-settings screen: granted access leads on to the
     * storage permission step for the stored row, and refusal clears the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both pending values must be set, since the settings screen can return after the
                // request was cleared.
                if (mPendingType != -1 && mPendingPosition != -1) {
                    requestRingtonePermission(mPendingType, mPendingPosition);
                }
            } else {
                mPendingType = -1;
                mPendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any metadata fetch and drops the pending item and service reference, so late
     * callbacks find nothing to resume; the blinker is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }
        mPendingItem = null;
        mAudioService = null;
        if (mBlinker != null) {
            mBlinker.stop();
        }
    }

    // Dialogs

    @Override
    protected Dialog onCreateDialog(int dialogId) {

        // Creates each managed dialog once per id; showDialog later calls onPrepareDialog to fill
        // it, while removeDialog forces a fresh creation.
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShowingTrackInfo = false;
                        }
                    }).create();
                break;
            // The progress dialog is indeterminate; cancelling it stops the running fetch and
            // removes the dialog so the next request builds a new one.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task exists; results that arrive after the cancel find
                        // mInfoTask already null.
                        if (mInfoTask != null) {
                            mInfoTask.cancel(true);
                            mInfoTask = null;
                            mPendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog each time it is shown, and for the progress dialog starts the
     * fetch matching the pending item. Live streams use MetadataFetchTask, assets use
     * AssetInfoTask, and other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // The info dialog is filled only while mShowingTrackInfo is set, so a stale reshow keeps
        // its old contents.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo) {
                if (mTrackInfoView != null) {
                    TextView tv = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            tv.setText(mTrackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section's heading, divider and text are shown or hidden together,
                    // depending on whether its text is non-empty.
                    View artistHeader = (View)mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View)mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(mTrackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = (View)mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View)mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(mTrackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = (View)mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View)mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(mTrackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = (View)mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View)mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(mTrackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View headerText = (View)mTrackInfoView.findViewById(R.id.description_heading);
                    View descLine = (View)mTrackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (headerText != null) {
                            headerText.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(mTrackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has a height to scroll within; it restores the saved or reset
                            // offset.
                            final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerText != null) {
                            headerText.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item, nothing is fetched; an error toast is posted and the failure
            // is logged.
            if (mPendingItem != null) {
                AudioItem item = mPendingItem;
                // Live streams are the only items sent to the metadata fetch.
                if (item.type.isLiveStream()) {
                    // A stream whose URL failed last time is not contacted again: its dialog opens
                    // at once with the title only. For example, if mLastBadHtml equals item.uri,
                    // connect is false.
                    boolean connect = isNewTrackHtml(item.uri);
                    if (connect) {
                        mPendingItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        mInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The empty metadata object takes the title-only branch in showTrackInfo.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    mPendingItem = item;
                    ShowTrackInfoCallback callback = new ShowTrackInfoCallback(this, item);
                    // Assets are read through a file descriptor from the APK assets; other
                    // non-live items are read from their URI by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        mInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // A non-empty playlist folder prefixes the asset name; for example
                            // folder "tracks" and "a.mp3" give "tracks/a.mp3".
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // title-only dialog is posted to run after this callback returns.
                            ioe.printStackTrace();
                            mInfoTask = null;
                            mPendingItem = null;
                            if (mHandler != null) {
                                mHandler.post(new ShowTrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        // Each task is kept in mInfoTask so the progress dialog's cancel listener
                        // can stop it.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        mInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (mHandler != null) {
                    mHandler.post(new TrackInfoErrorToastTask(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Inflates the menu, keeps share as an always-visible action when enabled, and keeps refresh
     * only when mNeedRefreshAction is set. The refresh item is stored in mRefreshItem, so a
     * deferred spinner request can be applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // - Share Icon
        if (mShowShare) {
            // A missing share item is skipped.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // - Refresh icon
        if (mNeedRefreshAction) {
            // Storing the item here is what lets showProgressIndicator attach the spinner right
            // away instead of deferring it.
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                showProgressIndicator();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final result comes from the base class's createOptionsMenu, given the same inflater
        // and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // - "Shuffle" submenu
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // - "Repeat" submenu
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                // OFF and any unlisted value check the repeat-off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1, 2 and 3 are the sound types set in requestRingtonePermission; a granted
     * first result sets the stored row as that sound, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        mPendingType = -1;
        mPendingPosition = -1;
    }

    /**
     * Sends a playlist track to SetRingtoneService to become a ringtone, notification or alarm
     * sound; the outcome is broadcast back to SetRingtoneReceiver. Each refusal shows a toast
     * naming the sound type.
     */
    private void setAsSound(int index, int type) {

        // Mounted external storage is required first; without it the toast names the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (mPlaylist != null) {
                // An index outside the playlist leaves track null and gives the could-not-get-item
                // toast.
                boolean validArgs = mPlaylist.isValidIndex(index);
                if (validArgs) {
                    track = mPlaylist.getItem(index);
                }
                if (track != null) {
                    // Live streams cannot be set as sounds.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without a phone radio; notification and
                        // alarm sounds are still allowed there.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the RingtoneManager type travel as
                            // extras, so the service can find the audio source.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Track info-related stuff

    private boolean isNewTrackHtml(String html) {
        // True for any non-null URL other than the last one that failed; a null URL never counts
        // as new.
        return (html != null && !html.equals(mLastBadHtml));
    }

    /**
     * Callback for live-stream metadata. A null result records the URL as bad, then still opens
     * the dialog with the title only, through showTrackInfo's main-thread post.
     */
    final class TrackLoadCallback implements TrackInfoListener {
      final Audio179853 audio;
      final AudioItem item;

      TrackLoadCallback(final Audio179853 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(final TrackMetadata metadata) {
        if (metadata == null) onLoadError(item.uri, -1);
        audio.showTrackInfo(item, metadata);
      }

      /**
       * Status -3 and -1 both record the URL as the last bad one; any other status leaves it
       * unchanged.
       */
      public final void onLoadError(final String html, final int status) {
        switch (status) {
          case -3:
            audio.mLastBadHtml = html;
            break;
          case -1:
            audio.mLastBadHtml = html;
            break;
        }
      }
    }

    /**
     * Callback for non-live items. It fills artist, album and year from the metadata, or blanks
     * them when it is null, and always blanks the status block. It calls removeDialog and
     * showDialog directly rather than posting, so it relies on being invoked on the main thread.
     */
    final class ShowTrackInfoCallback implements TrackInfoListener {
      final Audio179853 audio;
      final AudioItem item;

      ShowTrackInfoCallback(final Audio179853 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(final TrackMetadata metadata) {
        audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        audio.mTrackInfoTitle = item.title;
        // A null result still opens the dialog, with only title and description.
        if (metadata != null) {
          audio.mTrackInfoArtist = metadata.artist;
          audio.mTrackInfoAlbum = metadata.album;
          audio.mTrackInfoYear = metadata.year;
        } else {
          audio.mTrackInfoArtist = "";
          audio.mTrackInfoAlbum = "";
          audio.mTrackInfoYear = "";
        }

        audio.mTrackInfoShoutcast = "";
        audio.mTrackInfoDescription = item.description;
        audio.mShowingTrackInfo = true;
        // The flag is set before showDialog so onPrepareDialog fills the view.
        audio.showDialog(DIALOG_TRACK_INFO);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
      }
    }

    /**
     * Posted when an asset cannot be opened; it swaps the progress dialog for a
     * title-and-description dialog and logs the failure.
     */
    final class ShowTrackInfoErrorTask implements Runnable {
      final Audio179853 audio;
      final AudioItem item;

      ShowTrackInfoErrorTask(final Audio179853 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void run() {
        audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        audio.mTrackInfoTitle = item.title;
        audio.mTrackInfoArtist = "";
        audio.mTrackInfoAlbum = "";
        audio.mTrackInfoYear = "";
        audio.mTrackInfoShoutcast = "";
        audio.mTrackInfoDescription = item.description;
        audio.mShowingTrackInfo = true;
        audio.showDialog(DIALOG_TRACK_INFO);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
      }
    }

    /**
     * Posted when the progress dialog has no pending item; it removes that dialog and shows an
     * error toast.
     */
    final class TrackInfoErrorToastTask implements Runnable {
      final Audio179853 audio;

      TrackInfoErrorToastTask(final Audio179853 audio) {
        this.audio = audio;
      }

      @Override
      public final void run() {
        audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
