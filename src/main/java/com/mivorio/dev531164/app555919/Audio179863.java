/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback by binding to AudioService
 * and sending it action intents, while service broadcasts keep the seek bar, title, play/pause
 * buttons and blinking time label current. The playlist is built straight from resource arrays,
 * or, when expandable, is loaded, expanded and saved by Audio179863_PlaylistManager. That manager
 * hands lists over through its static current-playlist slot and reports back through
 * PlaylistManagerReceiver. Item context menus lead to ringtone setting (behind the write-settings
 * and storage permissions), sharing, a track info dialog fed by background metadata tasks, and
 * download or delete through AudioCacheService. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local playlist and the service's playlist. onStart
 * binds the service and registers receivers; onStop undoes both and saves the playlist.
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
 * Acts as its own click listener for the music controls and as both the context-menu and
 * item-click listener of the PlaylistAdapter rows, so every user action on the list or controls
 * ends up in this class.
 */
public class Audio179863 
	extends MivorioActivity
		implements 
			View.OnClickListener,
			PlaylistAdapter.ContextMenuListener,
			PlaylistAdapter.ItemClickListener
{
	/**
	 * The current playlist.
	 */
	private Playlist playlist;

	/**
	 * The {@link RecyclerView} that contains all the items in the playlist.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The {@link LinearLayoutManager} for the {@link RecyclerView}.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * TRUE if the activity is being recreated as part of a configuration change.
	 */
	private boolean retainingConfig;

	/**
	 * TRUE when the playlist comes from the playlist manager service (load or expand) rather than
	 * straight from the resource arrays. It is decided in onCreate with Playlist.isExpandable and
	 * kept across recreation in instance state. It also decides whether onStop saves the playlist
	 * and whether onRestart syncs with the manager again.
	 */
	private boolean playlistExpandable;

	/**
	 * Receives broadcasts from {@link AudioService} and is active while the activity is started.
	 */
	private AudioServiceReceiver audioStreamReceiver;

	/**
	 * Receives broadcasts from {@link SetRingtoneService} and is active while the activity is started.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives broadcasts from {@link Audio179863_PlaylistManager} and is active while the activity is started.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Timer that blinks the current time while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// blinkVisible names the visibility applied on this tick and is then flipped, so ticks
		// alternate. Because it starts false, the first tick after startBlinking hides the time
		// and the next one shows it.
		public final void run()
		{
			// Does nothing until setCurrentTimeText has looked up the time view, so ticks before
			// that point are harmless.
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Visibility of the current time on the next blink.
	 */
	private boolean blinkVisible = false;

	/**
	 * Displays the track title or status text.
	 */
	private TextView trackTitleView;

	/**
	 * The play button displayed on the smaller music controls.
	 */
	private ImageButton playButton;

	/**
	 * The pause button displayed on the smaller music controls.
	 */
	private ImageButton pauseButton;

	/**
	 * Displays the track progress bar.
	 */
	private SeekBar seekBar;

	/**
	 * Displays the current time of the track.
	 */
	private TextView currentTimeView;

	/**
	 * Displays the total time of the track.
	 */
	private TextView totalTimeView;

	/**
	 * The last status text shown in the title.
	 */
	private String statusText;

	/**
	 * True if the progress indicator should be shown once the refresh action exists.
	 */
	private boolean progressRunning;

	/**
	 * Refresh item in the action bar that holds the progress indicator.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * TRUE if the refresh action is kept in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Content view of the track info dialog.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog state. showingTrackInfo is true while dialog 2 is up and is cleared by its
	 * OK and cancel handlers. The strings are filled before dialog 2 is shown and are read by
	 * onPrepareDialog. All of them go through instance state so the dialog can be rebuilt with the
	 * same text after recreation. trackInfoScrollY holds the description scroll offset.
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
	 * The type of audio player that this activity uses.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Task that refreshes the cache state of the playlist items.
	 */
	private Audio179863.CacheRefreshTask cacheTask;

	/** 
	 * App name string resource for an empty share text; -1 uses the app label.
	 */
	int appNameId = -1;

	/**
	 * The audio cache service is used to download audio files.
	 */
	private AudioCacheService cacheService;

	/**
	 * TRUE if {@link #cacheService} is bound.
	 */
	private boolean cacheServiceBound;

	/**
	 * Reset to null when the cache service disconnects.
	 */
	private PlaylistLoader cacheMonitor;

	/**  
	 * The audio service is used to play audio files.
	 */
	private AudioService audioService;

	/**
	 * The task that gets track info.
	 */
	Cancellable infoTask;

	/**
	 * The item to get track info for.
	 */
	AudioItem pendingItem;

	/**
	 * Stream whose 7.html last gave no track info.
	 * Must be saved in instance state if changed.
	 */
	volatile String lastBadHtml;

	/**
	 * Default connection to the playback service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the AudioService instance from the binder's serviceRef, refreshes the controls,
		// and then reconciles the two playlists. If the service holds a non-empty list with the
		// same content, the activity adopts the service's instance, so both share one current
		// index and state. If the service holds none, or an empty one, it receives the activity's
		// list. Auto-play is switched off and retries reset in both cases, and the shuffle and
		// repeat icons are redrawn last.
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A session that was paused before the activity bound, for example across a rotation,
			// starts blinking right away instead of waiting for the next state broadcast.
			if(audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if((playlist != null) && (audioService != null))
			{
				// A null or empty service list counts as "nothing loaded", so the activity's
				// playlist is handed over in the else branch.
				Playlist hold = audioService.getPlaylist();
				if((hold != null) && !(hold.size() == 0))
				{
					// Make sure playlist data is the same, and update if it's not
					if(playlist.isSameAs(hold))
					{
						// From here on the activity and the service point at one Playlist object,
						// so index changes made by either side are seen by both. The adapter is
						// switched to the same object so row highlighting follows the service.
						playlist = hold;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(hold);
					}
				}
				else 
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// A reload requested before the service was bound starts the first track here, now
				// that both the playlist and the service exist. The flag is cleared so it runs
				// once.
				if(needsPlaylistReload)
				{
					playTrack(0);
					needsPlaylistReload = false;
				}
			}
			updateModeIcons();
		}

		// Only the bound flag is cleared. audioService keeps its last reference until onDestroy,
		// and the null checks elsewhere do not change this.
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}		
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Stores the cache service taken from the binder and calls requestPlay on it with this
		// activity's cache file name.
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestPlay("Audio179863_cache.dat");
		}

		// Clears the bound flag and the cache monitor. cacheService itself keeps its reference.
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * TRUE if {@link #audioService} is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * TRUE if {@link #audioService} is binding.
	 */
	private boolean serviceBinding = false;

	/**
	 * Refreshes the seek bar once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Copies the service position into the seek bar and the current time label, then reposts
		// itself one second later, but only while the service reports playing. This makes the loop
		// end by itself on pause or stop. A position of -1 writes "0:00" to the label, and the bar
		// is given -1, which ProgressBar clamps to 0.
		public final void run()
		{
			if(audioService != null)
			{
				// onStop sets seekBar to null, so a pending tick that runs after the activity
				// stops does nothing and does not repost, which ends the loop.
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * When TRUE, the first track is played once the playlist and the audio service are ready.
	 */
	private boolean needsPlaylistReload;

	/**
	 * TRUE if ringtones are allowed.
	 */
	private boolean ringtoneAllowed = false;

	/**
	 * True if notification sounds are allowed.
	 */
	private boolean notificationAllowed = false;

	/**
	 * True if alarm sounds are allowed.
	 */
	private boolean alarmAllowed = false;

	/**
	 * shareAllowed gates the Share entry of the item context menu and its handler.
	 * shareMenuEnabled decides whether onCreateOptionsMenu keeps the action bar Share item, shown
	 * always with the share icon, or removes it.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private static boolean firstLaunch = true;

	/**
	 * Toast reused for mode change messages.
	 */
	private Toast toast = null;

	/** 
	 * Background color of the music controls.
	 */
	private int musicControlsColor;

	/**
	 * Static, so one helper is shared by every instance. shouldShowAds asks it with the key
	 * "none".
	 */
	private static MivorioActivity.AdHelper adGate = new MivorioActivity.AdHelper();

	/**
	 * Colors of the music control icons, updated in {@link #applyToolbarTheme(int)}.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both colors start equal. applyToolbarTheme recomputes them, and the shuffle and repeat icons
	 * choose between them according to the current mode.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted here run on
	 * the UI thread. Track info callbacks use it to do dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation when the activity was created.
	 */
	private int screenRotation = -1;

	/**
	 * Ringtone kind waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 for none.
	 * It is set together with pendingTrackIndex by the two permission request methods and read
	 * back in onActivityResult and onRequestPermissionsResult. It is reset on denial, cancel or
	 * completion.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Playlist index paired with pendingRequestCode. onActivityResult resumes the ringtone flow
	 * only when both values are set.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Supplies MivorioActivity with the activity class list from a string array resource.
	 */
	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * 
	 * @param color
	 * @param toolbarColor
	 */
	@Override
	protected final void applyThemeColors(int color, int toolbarColor)
	{
		// -1 leaves the music controls background as it is. The toolbar colors are reapplied in
		// every case.
		if(color != -1)
		{
			musicControlsColor = color;
			LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
			if(container != null)
				container.setBackgroundColor(musicControlsColor);
		}

		applyToolbarTheme(toolbarColor);
	}

	/**
	 * Populate the context menu with items.
	 * 
	 * @param menu
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Group ids encode the action and item ids carry the playlist index, so
		// onContextItemSelected recovers both from the chosen MenuItem: 6 track info, 1 ringtone,
		// 2 notification, 3 alarm, 4 share. An invalid index adds nothing at all. A null item gets
		// the generic title and no track info entry, but the sound and share entries are still
		// offered.
		if(playlist != null)
		{
			if(playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs telephony: hasTelephony is false only when the
				// phone type is NONE.
				if((ringtoneAllowed) && hasTelephony())
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				if(notificationAllowed)
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				if(alarmAllowed)
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				if(shareAllowed)
					menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * When a playlist item is clicked, play it.
	 */
	@Override
	public final void onItemClick(final int index)
	{
		// Negative indexes are ignored, so a click on a row without a valid position does not
		// reach playTrack.
		if(index >= 0)
		{
			playTrack(index);
			Analytics.logEvent("Audio", "Play", "Audio179863");
		}
	}

	/**
	 * Return true if ads are to be shown.
	 * 
	 * @return True if ads should be shown.
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		// Ad display is decided entirely by the shared static adGate.
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code that requestWriteSettingsPermission uses to open the system
		// write-settings screen. The result code is not trusted. The permission is read again with
		// canWriteSettings, and if it is granted with a request pending, the flow moves on to the
		// storage permission step. Otherwise the pending pair is dropped.
		if(requestCode == 50)
		{
			// Returns from attempt to change write setting permission.
			boolean canWrite = canWriteSettings();
			if(canWrite)
			{
				if((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					requestStorageThenSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			// Play gives the activity's playlist to the service before the play intent, so the
			// service plays this list even if it held another. The current index goes along as
			// TRACK_INDEX, or 0 when there is no playlist.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					// Actions are sent through startService with the service class set explicitly,
					// so the service receives them as start commands even while it is bound.
					Intent intent = new Intent(audioService.getPlayAction());
					intent.setClass(this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.logEvent("Audio", "Play", "Audio179863");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service is playing this same playlist, the service moves to the
				// previous track. Otherwise only the local current index moves and the list is
				// redrawn, without starting playback.
				if(isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				// Same split as previous: the service advances when this playlist is active, and
				// otherwise the local index moves with AdvanceReason.MANUAL.
				if(isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The toggle reads the persisted mode rather than playlist.shuffleMode, so the
				// button and the menu agree with what is stored in preferences.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a confirming toast at
				// each step.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch(repeat)
				{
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
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist index and the group id the action. An id of -1 and
		// unknown groups go to the superclass, and every known group returns true even when its
		// guard skips the work.
		boolean handled = false;
		int index = item.getItemId();
		if(index == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch(groupId)
		{
		case 1: // Make ringtone
			if(ringtoneAllowed)
			{
				// With WRITE_SETTINGS already granted the flow goes straight to the storage
				// permission step. Otherwise the user is first sent to system settings. Both paths
				// record the pending kind and index.
				if(canWriteSettings())
					requestStorageThenSetRingtone(1, index);
				else
					requestWriteSettingsPermission(1, index);
			}
			handled = true;
			break;
		case 2:	// Make notification sound
			if(notificationAllowed)
			{
				if(canWriteSettings())
					requestStorageThenSetRingtone(2, index);
				else
					requestWriteSettingsPermission(2, index);
			}
			handled = true;
			break;
		case 3:	// Make alarm sound
			if(alarmAllowed)
			{
				if(canWriteSettings())
					requestStorageThenSetRingtone(3, index);
				else
					requestWriteSettingsPermission(3, index);
			}
			handled = true;
			break;
		case 4:	// Share
			// The share text for the item comes from getNowPlayingText, which always wraps it in
			// the listening_to format. Missing item or playlist shows an error toast and sends
			// nothing.
			if(shareAllowed)
			{
				Intent shareIntent = null;
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						String extraText = getNowPlayingText(audioItem);
						if(extraText.length() == 0)
							extraText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if(shareIntent != null)
					startActivity(shareIntent);
			}
			handled = true;
			break;
		case 6: // Track info
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem != null)
				{
					audioItem.type.isLiveStream();
					// pendingItem is what onPrepareDialog(3) reads to start the metadata fetch.
					// Dialog 3 is the progress dialog shown while that fetch runs.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			handled = true;
			break;
		case 11: // Play
			handled = true;
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				// Only downloadable, non-live items are handled. With a cacheService reference,
				// download is called with a last argument of true here and false under group 12,
				// matching the AUTOPLAY extra sent in each intent fallback.
				if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if(cacheService != null)
					{
						cacheService.download(audioItem.uri, false, true);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD");
						intent.setClass(getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
						startService(intent);
					}
					Analytics.logEvent("Audio", "Play", "Audio179863");
				}
			}
			break;
		case 12: // Download
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if(cacheService != null)
					{
						cacheService.download(audioItem.uri, false, false);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD");
						intent.setClass(getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		case 13: // Cancel download
			if(playlist != null)
			{
				// Cancelling needs a live cacheService reference; there is no intent path for it.
				if(cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			handled = true;
			break;
		case 14:
			// Groups 14 and 15 both play the item exactly as a row click does.
			playTrack(index);
			Analytics.logEvent("Audio", "Play", "Audio179863");
			handled = true;
			break;
		case 15:
			playTrack(index);
			Analytics.logEvent("Audio", "Play", "Audio179863");
			handled = true;
			break;
		case 16: // Pause
			if((audioService != null) && (playlist != null))
			{
				// Pause acts only when this playlist is the service's and the index is its current
				// track; a pause request for any other row is ignored.
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) 
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
			}
			handled = true;
			break;
		case 17: // Stop
			if((audioService != null) && (playlist != null))
			{
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) 
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
			}
			handled = true;
			break;
		case 18: // Restart
			if((audioService != null) && (playlist != null))
			{
				// Restart seeks to 0 only if the row is the service's current track. It resets the
				// cache's stored progress for the row's uri whenever a cache service exists, and
				// redraws the list if either step ran.
				boolean changed = false;
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) 
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					changed = true;
				}
				if(cacheService != null)
				{
					cacheService.setItemProgress(playlist.getUri(index), 0);
					changed = true;
				}
				if(changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			handled = true;
			break;
		case 19: // Delete downloaded file
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem != null)
				{
					// Deletion goes directly through the service reference, or otherwise through a
					// DELETE intent that starts AudioCacheService.
					if(cacheService != null)
						cacheService.deleteItem(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE");
						intent.setClass(getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls from their ViewStub and wires the buttons, then sets up the list
		// and restores saved state. After that it gets a playlist in one of three ways: wait for a
		// manager operation already in progress, ask the manager to load an expandable list, or
		// build the list at once from resource arrays.
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio179863_activity_title);
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if(controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// Keep the id of the inflated layout instead of the stub's id.
			controls.setInflatedId(View.NO_ID);
			View inflatedLayout = controls.inflate();
			// If inflation produced no view, the stub is hidden so no empty space is left for the
			// controls.
			if(inflatedLayout == null)
				controls.setVisibility(View.GONE);
		}

		// The button fields are null on a fresh instance. The lookup sits behind a null check so
		// the same view objects are reused later by updatePlayPauseVisibility.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeat != null)
			repeat.setOnClickListener(this);

		// The layout must contain R.id.recycler; the next line uses the result without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// TRUE when a track info fetch was still running at save time. It forces an immediate
		// playlist load so the item can be fetched again with fresh data.
		boolean pending7Task = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				pending7Task = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Shows the saved status text again; setTrackTitle writes it back into statusText.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			// The spinner can only appear once onCreateOptionsMenu has found the refresh item, so
			// the deferred request flag is restored here.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistReload = false;
		// A manager operation that is already running, for example one started before a rotation,
		// will broadcast its own result, so no new request is sent. Expandability is computed only
		// on a fresh start, because otherwise it comes from instance state.
		boolean loadingPlaylist = Audio179863_PlaylistManager.isLoadingOrExpanding(this);
		if(loadingPlaylist)
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio179863_track_types, R.array.Audio179863_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager is expanding, the spinner is shown (or deferred until the menu
			// exists) and is hidden by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
			if(Audio179863_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		}
		else 
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179863_track_types, R.array.Audio179863_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, the same value onRestart passes. It is sent
				// to the manager as the max-age extra.
				long maxTime = (24 * 60 * 60 * 1000);
				// Reload right away if track info is shown or was being retrieved.
				if(showingTrackInfo || pending7Task)
					maxTime = 0;
				loadPlaylist(maxTime);
			}
			else
			{
				// Non-expandable path: the list is built synchronously from the four resource
				// arrays, with the persisted shuffle and repeat modes, and shown at once with no
				// manager involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179863/playlist_555919_531164_179863";
				expander = expander.fromResources(this, R.array.Audio179863_track_files, R.array.Audio179863_track_titles, R.array.Audio179863_track_descriptions, R.array.Audio179863_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			screenRotation = display.getRotation();

		// -1 makes applyToolbarTheme take the active color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * The active color is the toolbar theme's text color when -1 is passed, or the given color
	 * otherwise. The inactive color is derived from it through ThemeUtils when the theme attribute
	 * resolves, and stays equal to it when it does not. Play, pause, previous, next and the text
	 * labels get the active color. Shuffle and repeat get the inactive color until updateModeIcons
	 * recolors them by mode.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		if(toolbarColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0)
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
		{
			this.activeColor = toolbarColor;
		}

		// Default when no toolbar theme resolves: both colors are the same, so mode icons show no
		// active/inactive contrast.
		inactiveColor = this.activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setTextColor(activeColor);

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setTextColor(activeColor);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Managed dialogs. Id 2 is the track info dialog; its inflated view is kept in
		// trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children. Id 3 is
		// the indeterminate progress dialog shown while track info is fetched.
		Dialog dialog = null;
		switch(id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog =  new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
					.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						Audio179863.this.showingTrackInfo = false;
					}
				}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(final DialogInterface dialog)
					{
						Audio179863.this.showingTrackInfo = false;
					}
				}
				)
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			CharSequence message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public final void onCancel(DialogInterface dialog) 
				{
					// Cancelling with a task running stops it, forgets the item, and removes the
					// dialog so the next showDialog(3) rebuilds it. Cancelling with no task leaves
					// pendingItem as it was.
					if(infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
		    if(item != null)
		    {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
		    }
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item reference is kept for the show and hide spinner methods, and a spinner
		// requested before the menu existed is applied now. Without expandable playlists the item
		// is removed and the reference dropped.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressRunning)
				showProgressIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Ends with the base class helper rather than super.onCreateOptionsMenu, passing the same
		// inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running metadata task and stops the blinker. Unbinding and receiver removal
		// already happened in onStop.
		super.onDestroy();

		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if(blinker != null)
			blinker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
		case R.id.share:
			handled = true;
			Intent shareIntent = null;
			String extraText = "";
			// When the service has a prepared track, its now-playing text is used unless it is
			// empty or equals the no_track string. A remote item's uri is appended after a space,
			// for example listening_to("Song") followed by " " and the stream uri.
			if((audioService != null) && audioService.isPrepared())
			{
				String trackName = audioService.getNowPlayingText();
				if((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
					extraText = getString(R.string.listening_to, trackName);
				AudioItem currentItem = audioService.getCurrentItem();
				if((currentItem != null) && currentItem.isRemote())
				{
					if(extraText.length() > 0) 
						extraText = extraText + " ";
					extraText += currentItem.uri;
				}
			}
			else
			{
				// Without a prepared service, the local current item supplies the text, but only
				// when the playlist has a current index.
				if((playlist != null) && (playlist.getCurrentIndex() != -1))
					extraText = getNowPlayingText(playlist.getCurrentItem());
			}
			
			// Last fallback names the app: appNameId -1 lets AdsConfig.getAppName use the app
			// label.
			if(extraText.length() == 0)
				extraText = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction());
				intent.setClass(this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll and playback state first, then starts a fresh expansion, which also
			// shows the spinner.
			savePlaybackState();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh", "Audio179863");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// Shuffle menu entries leave handled false, so super.onOptionsItemSelected also runs
			// for them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat entries count as handled only when a playlist exists; otherwise the item
			// falls through to the superclass.
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs on every trip to the background, so the scroll position and current track survive
		// even if the process is killed later.
		savePlaybackState();
		// Cleared here, so it is TRUE only from onRetainCustomNonConfigurationInstance until the
		// next pause.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 from the trackInfo fields. The title falls back to track_has_no_title.
		// Artist, album, year, listener statistics and description each have a heading, a divider
		// line and a text view, and all three are set to GONE when the value is null or empty, so
		// no empty section is left.
		if(id == 2)
		{
			if(showingTrackInfo)
			{
				if(trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						String titleText;
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							titleText = trackInfoTitle;
						else
							titleText = getString(R.string.track_has_no_title);
						textView.setText(titleText);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(albumText != null)
							albumText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(yearText != null)
							yearText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView linkText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(linkText != null)
						{
							linkText.setText(trackInfoShoutcast);
							linkText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(linkText != null)
							linkText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so the saved offset is applied after the new
							// description text has been laid out, instead of against the old
							// content height.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scroll != null)
								scroll.post(new Runnable() 
								{ 
									public void run() 
									{ 
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			// Preparing dialog 3 starts the actual fetch. Live streams use MetadataFetchTask,
			// unless the uri equals lastBadHtml, in which case the info is shown from the item
			// alone. Assets use AssetInfoTask on a file descriptor. Everything else uses
			// StreamInfoTask on the uri. Every listener ends in showTrackInfo.
			final AudioItem item = pendingItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// isNewBadHtml is true when the uri differs from lastBadHtml, so a stream
					// recorded there skips the network fetch.
					if(isNewBadHtml(item.uri))
					{
						// Kept in pendingItem while the task runs so onSaveInstanceState can store
						// it and onCreate can force a reload.
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							public void onTrackInfo(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoListener listener = new TrackInfoListener()
					{
						public void onTrackInfo(TrackMetadata metadata)
						{
							showTrackInfo(item, metadata);
						}
					};
					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try 
						{
							String filename = item.uri;
							String typePath = playlist != null ? playlist.folder : null;
							// With folder "Audio" and uri "a.mp3" the asset opened is
							// "Audio/a.mp3". A null or empty folder opens the uri as it is.
							if((typePath != null) && !"".equals(typePath))
								filename = typePath + "/" + filename;
							AssetFileDescriptor fileData = getAssets().openFd(filename);
							task.execute(fileData);
						} 
						catch(IOException e) 
						{
							// Opening the asset failed. The task and item are cleared, then the
							// progress dialog is removed and item-only info shown on a later pass
							// of the UI thread rather than from inside onPrepareDialog.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if(handler != null)
								handler.post(new Runnable()
								{
									public final void run()
									{
										removeDialog(3);
										Audio179863.this.showTrackInfo(item, TrackMetadata.empty());
									}
								});
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// No item was pending, for example after a cancel; the progress dialog is dropped
				// on the next UI pass and the failure is logged.
				if(handler != null)
					handler.post(new Runnable()
					{
						public final void run()
						{
							removeDialog(3);
						}
					});
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the persisted shuffle mode; the repeat submenu
		// below is handled the same way.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null)
		{
			SubMenu sub = shuffleMode.getSubMenu();
			if(sub != null)
			{
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				int itemId;
				if(shuffle == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				shuffleMode = sub.findItem(itemId);
				if(shuffleMode != null)
					shuffleMode.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null)
		{
			SubMenu sub = repeatMode.getSubMenu();
			if(sub != null)
			{
				int itemId;
				Playlist.RepeatMode repeat = getRepeatMode();
				switch(repeat)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				repeatMode = sub.findItem(itemId);
				if(repeatMode != null)
					repeatMode.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone kinds that requestStorageThenSetRingtone used as
		// request codes, and each maps to its RingtoneManager type.
		switch(requestCode) 
		{
		case 1:
			// If request is cancelled, the result arrays are empty.
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, granted or not, including codes that
		// belong to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists re-sync with the manager on restart. EXPANDED status triggers
		// a fresh expansion, SAVED reloads with a one-day maximum age (86,400,000 ms), and any
		// other status leaves the list as it is.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio179863_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The keys must match the ones onCreate reads. The description scroll offset is captured
		// only while dialog 2 is showing; otherwise the last known value is saved. lastBadHtml is
		// always written.
		super.onSaveInstanceState(savedInstanceState);

		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null))
		{
			View sub = trackInfoView.findViewById(R.id.scrollview);
			if(sub != null)
			{
				trackInfoScrollY = sub.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// The player type is read again on every start.
		super.onStart();

		// Update player type
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while one is still pending. onStop clears both flags
		// after unbinding so the next start binds again.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playerStartIntent = new Intent("com.mivorio.dev531164.app555919.audio.action.START");
			playerStartIntent.setClass(this, AudioService.class);
			playerStartIntent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. The START action and player type 0
			// travel in the bind intent.
			bindService(playerStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if the field is null. onStop unregisters it
		// and nulls the field, so registrations never stack across start and stop cycles.
		if(audioStreamReceiver == null)
		{
			IntentFilter streamFilter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			streamFilter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			streamFilter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			streamFilter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			streamFilter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			streamFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStreamReceiver = new AudioServiceReceiver();
			if(audioStreamReceiver != null)
				registerAppReceiver(audioStreamReceiver, streamFilter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerAppReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes the controls now if a service reference is still held from an earlier binding;
		// otherwise onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable)
		{
			// A manager that is already saving or expanding is left alone; expansion is requested
			// with SAVE_AFTER_EXPANDING, so it saves on its own.
			if(!Audio179863_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if(cacheTask != null)
		{
			// A background cache pass is abandoned rather than allowed to touch the list after
			// stop.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioStreamReceiver != null)
		{
			unregisterReceiver(audioStreamReceiver);
			audioStreamReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views stops progressUpdater and makes updatePlaybackUi set the title from
		// the service on the next refresh, since it only does so while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner and clears the deferred flag, so a restarted activity does not show
		// a stale spinner.
		hideProgressIndicator();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds the share text for an item.
	 * 
	 * @return
	 */
	private String getNowPlayingText(AudioItem item)
	{
		// Builds title plus a parenthesised list of the album, artist and genre that are present,
		// in that order and separated by commas. A remote item's uri is appended after a space.
		// For example, title "Song", album "LP", genre "Jazz" and no artist give "Song (LP,
		// Jazz)". Without a title the uri alone is used. The result is always wrapped in the
		// listening_to format, even when the inner text is empty.
		String text = "";
		if(item != null)
		{
			if((item.title != null) && (item.title.length() > 0))
			{
				text = item.title;
				String album = item.album;
				String artist = item.artist;
				String genre = item.genre;
				boolean hasAlbum = false;
				if((album != null) && (album.length() > 0))
					hasAlbum = true;
				boolean hasArtist = false;
				if((artist != null) && (artist.length() > 0))
					hasArtist = true;
				boolean hasGenre = false;
				if((genre != null) && (genre.length() > 0))
					hasGenre = true;

				if(hasAlbum || hasArtist || hasGenre)
				{
					text += " (";
					if(hasAlbum)
					{
						text += album;
						if(hasArtist)
						{
							text += ", " + artist;
							if(hasGenre)
								text += ", " + genre;
						}
						else if(hasGenre)
							text += ", " + genre;
					}
					else if(hasArtist)
					{
						text += artist;
						if(hasGenre)
							text += ", " + genre;
					}
					else if(hasGenre)
						text += genre;
					text += ")";
				}
				if(item.isRemote())
				{
					if(text.length() > 0)
						text += " ";
					text += item.uri;
				}
				
			}
			else
			{
				if((item.uri != null) && (item.uri.length() > 0))
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Loads the playlist in a background service.  
	 */
	private void loadPlaylist(long maxTime)
	{
		// Asks the manager to load the saved JSON playlist, passing maxTime as the max-age extra.
		// PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.action.LOAD");
		intent.setClass(this, Audio179863_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179863_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
		startService(intent);
	} 

	/**
	 * Fills the track info dialog fields from the item and the stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Real metadata is recognised by identity against the shared TrackMetadata.empty()
		// instance. The title then becomes the item title, two line separators and the song title,
		// and the listener statistics text lists status, current and unique listeners, peak, max
		// and bitrate, one per line. Otherwise only the item title is kept. Artist, album and year
		// are always cleared, and the description comes from the item.
		if((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String crlf = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A status of 0 reads as offline; any other value reads as online.
			String shoutcastText = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			shoutcastText += crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			shoutcastText += crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			shoutcastText += crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners);
			shoutcastText += crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
			trackInfoShoutcast = shoutcastText;
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for an item.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// May be called from a task callback, so the task references are cleared at once and the
		// UI work is posted. That work removes the progress dialog, fills the fields, resets the
		// scroll, shows dialog 2, and logs which analytics label applies according to
		// isNewBadHtml.
		infoTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if(isNewBadHtml(item.uri))
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					else 
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
			);
		}
	}

	/**
	 * Sets the shuffle indicator for a shuffle mode.
	 *    
	 * @param mode The shuffle mode to show.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// SHUFFLE keeps the current drawable and tints it active. Every other mode resets the
		// shuffle drawable and tints it inactive.
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleImage != null)
		{
			switch(mode)
			{
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the GUI indicators and saves the playlist mode shared preference.  
	 *    
	 * @param mode The shuffle mode to use for playlist UI and shared prefs.
	 * @param displayInfoText The text to display a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String displayInfoText)
	{
		// The local list is switched first and reshuffled when shuffle is turned on.
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList;
		if(audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		// The service's list gets the same mode. It is reshuffled only when there is no local
		// playlist or hasSameOrder(playlist) is false, so a list whose order already matches the
		// local one after the shuffle above is not shuffled a second time.
		if(serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)
					serviceList.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Save new shuffle type in shared prefs.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Display toast to confirm shuffle mode change.
		if((displayInfoText != null) && (displayInfoText.length() > 0))
			showToast(displayInfoText);
	}

	/**
	 * Sets the repeat indicator for a repeat mode.
	 *    
	 * @param mode The repeat mode to show.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable, and both
		// end up in the active color. OFF and unknown modes show the plain drawable in the
		// inactive color.
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null)
		{
			switch(mode)
			{
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatImage.setColorFilter(primary);
				repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the GUI indicators and saves the repeat mode shared preference.  
	 *    
	 * @param mode The repeat mode to use for playlist UI and shared prefs.
	 * @param displayInfoText The text to display a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String displayInfoText)
	{
		// The service is updated first, then the local list, the icon, the preference and finally
		// the toast. Menu callers pass null text, so they get no toast.
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		// Save new repeat type in shared prefs.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display toast to confirm repeat mode change.
		if((displayInfoText != null) && (displayInfoText.length() > 0))
			showToast(displayInfoText);
	}

	private void updateModeIcons()
	{
		// Both icons follow the persisted modes, not the playlist fields.
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		// The preference default is SEQUENTIAL, so the fallback chain below is reached only when
		// getSharedPreferences returns null. A stored name that is not an enum constant makes
		// valueOf throw IllegalArgumentException.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		// Same rules as getPlaylistMode, with OFF as the default and REPEAT_MODE as the key.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is stored under listIndex, with -1 (no such row) stored
			// as 0. refreshPlaylistView scrolls back to it. The player state name and current
			// index are added when a playlist exists.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition(); 
			if(pos == -1)
				pos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", pos);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive()
	{
		// TRUE only when both a service reference and a playlist exist and the playlist isSameAs
		// the service's; this is the test for "the service is playing this activity's list".
		return (audioService != null) ? ((playlist != null) ? (playlist.isSameAs(audioService.getPlaylist())) : false) : false;
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track when possible.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		// Hands a newly loaded or expanded list to the service while keeping its place. If the
		// service's list does not match the new one but has the same content, the current index is
		// carried over. Example: the service's current index is -1, or points elsewhere than its
		// current item X, and X sits at 5 in the new list, so the new list's current index becomes
		// 5. The playback state is copied too.
		if((audioService != null) && (newList != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				Playlist.prepare();
				if(!serviceList.matches((Object)playlist))
				{
					// A service playing other content keeps it: the early return skips setPlaylist
					// entirely.
					if(!serviceList.isSameAs(newList))
						return;
					int index = serviceList.getCurrentIndex();
					if((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if(current != null)
						{
							// Looked up by item first and by uri second, so an equal item that is
							// a different object is still found.
							index = newList.indexOf(current);
							if(index == -1)
								index = newList.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					if(newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Called when an item is clicked.
	 * 
	 * @param index
	 */
	private void playTrack(int index)
	{
		// Sets the local index, then gets the item through the adapter. Playback starts only when
		// both the item and a service reference exist, and a missing adapter means nothing plays.
		// The service gets the playlist, auto-play is switched off, and the index is sent with the
		// play action.
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null)
			item = (AudioItem)adapter.getItem(index);
		if((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction());
			intent.setClass(this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces updatePlaybackUi to take the title from the service, since it only sets the
			// title while this view is null.
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBinding = true;
				// When not bound yet, binding with the play intent leads to onServiceConnected,
				// which refreshes the controls.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void updatePlaybackUi()
	{
		// Looked up again on each call because onStop drops the reference. The bar is enabled only
		// while this playlist is the service's.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if((audioService != null) && isPlaylistActive())
			{
				seekBar.setEnabled(true);
				// Before the track is prepared only the progress is reset. Afterwards the max,
				// position, total time and possibly the title come from the service, with -1
				// values shown as "0:00". The one-second updater starts if the service is playing.
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if(totalTime != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh. A user drag seeks the service only
				// while this playlist is active, but the time label follows the drag in every
				// case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{    
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && (audioService != null))
						{
							if(isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetProgress()
	{
		// Looks the bar up if onStop dropped it, so a Stopped broadcast still resets the visible
		// bar.
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Stops the blink and forces the time visible so it is never left hidden mid-blink. Until
		// the time view has been looked up, the blinker is left running, though its ticks do
		// nothing then.
		if((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view is missing, so the text is still saved in
		// instance state and shown again after recreation.
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Shows a short toast, reusing the same toast.
	 */
	private void showToast(String toastText)
	{
		if((toastText != null) && (toastText.length() > 0))
		{
			// One toast is created and only its text is replaced afterwards, so quick mode toggles
			// update one toast instead of queuing several.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void updatePlayPauseVisibility(boolean playing)
	{
		// Pause is shown only when playback is running and the service is playing this playlist.
		// For example, a service playing another list leaves the play button visible here.
		boolean playerActive = false;
		if(playing)
			playerActive = isPlaylistActive();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playerActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playerActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.action.SAVE");
		intent.setClass(this, Audio179863_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179863_playlist.json");
		// The manager takes the list from its static current-playlist slot rather than from the
		// intent, so the slot must be filled before startService.
		Audio179863_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Expands the playlist in a background service.
	 */
	private void expandPlaylist()
	{
		// The manager's slot is filled with an expander build that has only the path, modes and
		// class name set. The resource array ids travel as extras, and SAVE_AFTER_EXPANDING asks
		// the manager to write the JSON file afterwards. The result comes back as
		// PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
		Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.action.EXPAND");
		intent.setClass(getApplicationContext(), Audio179863_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179863/playlist_555919_531164_179863";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio179863_PlaylistManager.setCurrentPlaylist(expander.build()); 
		
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179863_track_files);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179863_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179863_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179863_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179863_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showProgressIndicator();
	}

	private void refreshPlaylistView()
	{
		// The adapter is created once, with this activity as all three listeners, and afterwards
		// only has its playlist swapped. The scroll position saved under listIndex is then
		// restored.
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179863));
			else 
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore the scroll position.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				int loadIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(loadIndex);
			}

			// A pending reload starts track 0 only when the service is stopped, or paused on a
			// different list, so it never interrupts a track that is playing.
			if(needsPlaylistReload && (playlist != null) && (audioService != null))
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist()); 
				if(audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);
				needsPlaylistReload = false;
			}
		}
	}

	/**
	 * Checks whether the downloaded file of an item still exists.
	 */
	private boolean isCachedFileAvailable(String url)
	{
		// False for a null or empty url or without a cache service; otherwise true only when the
		// file at the service's cache path for that url exists.
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Refreshes the cache state of the playlist items in the background.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
	{
		Audio179863 owner;

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean cancelled = isCancelled();
			boolean changed = ((Boolean)result).booleanValue();
			if(!cancelled && changed && (owner.recyclerView != null))
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;
			if((owner.playlist != null) && (owner.cacheService != null))
			{
				// The cache settings are read once before the loop, so a settings change during
				// the pass takes effect on the next run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if(owner.audioService != null)
				{
					// The active item is the service's current item only when the service plays
					// this list; otherwise the empty item is used.
					boolean isActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem activeItem;
					if(isActive)
						activeItem = owner.audioService.getCurrentItem();
					else
						activeItem = AudioItem.empty();
					int total = owner.playlist.size();
					for(int i=0;i<total;i++)
					{
						// Cancellation is checked on every item, so onStop ends a long pass
						// quickly.
						if(isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							boolean isPlaying = item.matches(activeItem);
							if(owner.cacheService.contains(url))
							{
								CacheItem cacheItem = owner.cacheService.getItem(url);
								// The saved flag is cleared when caching is disabled or the file
								// is gone. For example, with cacheEnabled false, every saved item
								// becomes unsaved.
								if(cacheItem.saved && !(cacheEnabled && owner.isCachedFileAvailable(url)))
								{
									owner.cacheService.setSaved(url, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live start downloading. Otherwise a PLAYING or STREAMING
								// record on any item that is not the service's current item is
								// reset to STOPPED.
								if(downloadQueued && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
										owner.cacheService.download(item.uri, false, false);
								}
								else
								{
									if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									{
										if(!isActive || !isPlaying)
										{
											owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live service state, even if the cache had no record for the url.
							if(isActive && isPlaying)
							{
								if(owner.audioService.isPlaying())
								{
									if(owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the saved flag is reconciled.
					int total = owner.playlist.size();
					for(int i=0;i<total;i++)
					{
						if(isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							if(owner.cacheService.contains(url) && owner.cacheService.getItem(url).saved
									&& !(cacheEnabled && owner.isCachedFileAvailable(url)))
							{
								owner.cacheService.setSaved(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
	}

	/**
	 * Broadcast receiver that updates the music controls from {@link AudioService} broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(isPlaylistActive())
			{
				if("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra is ignored.
					if(stateString == null)
						return;
					AudioService.PlaybackState state;
					try
					{
						state = AudioService.PlaybackState.valueOf(stateString);
					}
					catch(IllegalArgumentException e)
					{
						return;
					}
					switch(state)
					{
					// Preparing shows pause, stops blinking and resets progress, with the title
					// taken from the service.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets progress and shows play. The title is cleared unless it
					// already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if(statusText != null)
						{
							if(!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
					}
					// The list is redrawn after every state change so row indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// The position arrives in the broadcast itself, 0 when absent, so no
						// service call is needed.
						int currentTime = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
				}
				else if("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text is cleared when the service is
					// stopped and the title does not already read no_track. Example: the service
					// stopped while "Song" was shown, so the title becomes empty.
					if((nowPlayingText == null) || (nowPlayingText.length() == 0))
						nowPlayingText = getString(R.string.no_track);
					else if((audioService != null) && 
							(audioService.getState() == AudioService.PlaybackState.Stopped) && 
							(statusText != null) && 
							(!(statusText.equals(getString(R.string.no_track)))))
							nowPlayingText = "";
					setTrackTitle(nowPlayingText);
				}
				else if("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");
					if(errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for {@link SetRingtoneService} results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				;
			}
			else if("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action))
			{
				;
			}
		}
	}

	/**
	 * Broadcast receiver for playlists loaded, expanded or saved by {@link Audio179863_PlaylistManager}.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// useService is decided before playlist is replaced, so it compares the service's
				// list with the old local list: a service with no list, or with the old one, takes
				// the new one.
				boolean useService = false;
				if(audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					useService = (serviceList == null) || serviceList.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Audio179863_PlaylistManager.getCurrentPlaylist();
				if(loadedList != null)
				{
					playlist = loadedList;
					// Restore all saved modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// Saved again so the file holds the modes just applied.
					savePlaylist();
					
					if(useService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updatePlaybackUi();

					// Blink the time if playback is paused
					if((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else if("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean useService = false;
				if(audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					useService = (serviceList == null) || serviceList.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedList = Audio179863_PlaylistManager.getCurrentPlaylist();
				if(expandedList != null)
				{
					playlist = expandedList;
					// Restore all saved modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if(useService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideProgressIndicator();
			}
			else if("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev531164.app555919.Audio179863.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stringStatus = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");
				if(stringStatus != null)
				{
					// A status extra that is not a PlaylistStatus name makes valueOf throw
					// IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch(status)
					{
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
	 * Broadcast receiver for messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Removes the progress indicator from the action bar.
	 */
	private void hideProgressIndicator()
	{
		// Also clears the deferred flag, so a menu created later does not bring the spinner back.
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		progressRunning = false;
	}

	/**
	 * Shows the progress indicator in the refresh action, or flags it to be shown once the action exists.
	 * 
	 * @see #hideProgressIndicator()
	 */
	private void showProgressIndicator()
	{
		// If the refresh item exists, the spinner layout becomes its action view at once.
		// Otherwise the flag makes onCreateOptionsMenu show it. Example: onCreate asks before the
		// menu exists, so the flag is set and the menu applies it.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		}
		else
			progressRunning = true;
	}

	private boolean isNewBadHtml(String html)
	{
		// TRUE when the value is non-null and differs from lastBadHtml; null gives false. Example:
		// lastBadHtml null and uri "x" gives true.
		boolean isNew = false;
		if((html != null) && !html.equals(lastBadHtml))
			isNew = true;
		return isNew;
	}

	/**
	 * Requests permission to write to external storage, then sets the track as a ringtone.
	 * 
	 * @param ringtoneType
	 */
	private void requestStorageThenSetRingtone(final int ringtoneType, final int trackIndex)
	{
		// Records the pending kind and index. Without storage permission, the rationale path asks
		// through a dialog whose OK requests it with pendingRequestCode as the request code, and
		// the direct path uses ringtoneType. Both results land in onRequestPermissionsResult under
		// codes 1 to 3. With the permission already granted, the ringtone is set at once and the
		// pending pair cleared.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		// Permission has not been granted.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio179863.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel and any other button forget the pending request, since no
							// permission result will follow.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                    	pendingRequestCode = -1;
                    	pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Permission has already been granted
			switch(ringtoneType)
			{
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument.
		// Dismissing without a button goes to the cancel listener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		// Explains first, then on OK opens the system write-settings screen for this package with
		// request code 50, which onActivityResult handles. Cancel or dismissal clears the pending
		// pair.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                	pendingRequestCode = -1;
                	pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
            	pendingRequestCode = -1;
            	pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}
	
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Settings.System.canWrite exists from API 23. Before that WRITE_SETTINGS is granted at
		// install, so TRUE is returned.
		if(Build.VERSION.SDK_INT >= 23)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}
	
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Requires mounted external storage, a playlist, a valid index and a non-live item, plus
		// telephony for TYPE_RINGTONE. SetRingtoneService then gets the item, the playlist folder
		// and the type. Each failure shows a toast, most naming the sound type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				// Get the item to set as a ringtone.
				AudioItem audioItem = null;
				if(playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else
					{
						if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Only the three RingtoneManager types used in this class have names; any other value
		// throws IllegalArgumentException.
		String typeName = "";
		switch(ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
	
	private boolean hasTelephony()
	{
		// TRUE when no TelephonyManager is available, and FALSE only when it reports
		// PHONE_TYPE_NONE, as a device without a phone radio does.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(tm != null)
		{
			if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Track info listener tied to one activity and item. Null metadata first records the item uri
	 * in lastBadHtml through onError with code -1, then shows info from the item alone. In
	 * onError, codes -1 and -3 store msg as lastBadHtml, and every other code is ignored.
	 */
	final class Audio179863$16 implements TrackInfoListener {

	    final Audio179863 activity;
	    final AudioItem item;

	    Audio179863$16(Audio179863 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata metadata) {
	        if (metadata == null) onError(item.uri, -1);
	        activity.showTrackInfo(this.item, metadata);
	    }

	    public final void onError(String msg, int code) {
	        switch (code) {
	            case -3:
	            case -1:
	                activity.lastBadHtml = msg;
	                return;
	            case -2:
	            default:
	                return;
	        }
	    }
	}

	/**
	 * Fills the dialog from media metadata: artist, album and year when data exists, empty strings
	 * otherwise, with no listener statistics. It calls showDialog directly, so it has to run on
	 * the UI thread.
	 */
	final class Audio179863$17 implements TrackInfoListener {

	    final Audio179863 activity;
	    final AudioItem item;

	    Audio179863$17(Audio179863 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackMetadata data) {
	        activity.removeDialog(3);
	        activity.trackInfoTitle = this.item.title;
	        if (data != null) {
	            activity.trackInfoArtist = data.artist;
	            activity.trackInfoAlbum = data.album;
	            activity.trackInfoYear = data.year;
	        } else {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = this.item.description;
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	    }
	}

	/**
	 * Runnable that removes the progress dialog and shows item-only info, logging the asset
	 * descriptor error label.
	 */
	final class Audio179863$18 implements Runnable {

	    final Audio179863 activity;
	    final AudioItem item;

	    Audio179863$18(Audio179863 activity, AudioItem item) {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void run() {
	        activity.removeDialog(3);
	        activity.trackInfoTitle = this.item.title;
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = this.item.description;
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	/**
	 * Runnable that removes the progress dialog and shows the unable_to_get_track_info toast
	 * instead of a dialog.
	 */
	final class Audio179863$19 implements Runnable {

	    final Audio179863 activity;

	    Audio179863$19(Audio179863 activity) {
	        this.activity = activity;
	    }

	    @Override
	    public final void run() {
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
