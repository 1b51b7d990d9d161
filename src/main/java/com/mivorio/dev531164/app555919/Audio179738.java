/*
 * Runs an audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and drives a bound AudioService through play, pause, stop, previous, next, seek, shuffle and
 * repeat, mirroring the service's state back into the seek bar, the time labels, the title and the
 * buttons. An expandable playlist comes from Audio179738_PlaylistManager through LOAD, EXPAND and
 * SAVE intents. Their results return as broadcasts to PlaylistManagerReceiver, which hands the new
 * list to the service through syncServicePlaylist. onStart binds the service and registers the
 * receivers, and onStop undoes both, so service-driven UI updates arrive only while the activity
 * is started. The context menu also sets a track as a ringtone, notification or alarm sound after
 * permission steps, shares a now-playing line, and opens a track-info dialog filled by background
 * metadata tasks.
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

public class Audio179738 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Holds the last text passed to setTrackTitle. It is saved with the instance state and
	 * restored in onCreate. When the service stops, it is compared with the no_track string so
	 * that a real title can be blanked.
	 */
	private String statusText;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set before
	 * bindService, so onStart does not bind a second time while a connection is still pending.
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set only by cacheConnection. When it is null, the context-menu download and delete actions
	 * fall back to sending intents to AudioCacheService, and cancelling a download does nothing.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * onStop cancels this task and drops it. Its doInBackground reads this activity's playlist and
	 * both services through the task's activity field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
	 * onSaveInstanceState search it for the text and scroll views.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset for the track-info dialog (id 2). showTrackInfo fills these fields,
	 * onPrepareDialog copies them into trackInfoView, and onSaveInstanceState with onCreate
	 * carries them across recreation so the dialog can be rebuilt with the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3) and read in
	 * onPrepareDialog. It is also saved as a parcelable, so a recreated activity knows a fetch was
	 * under way and passes a max age of 0 when loading.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or when the
	 * activity is destroyed.
	 */
	Cancellable currentTrackInfoTask;
	/**
	 * Uri compared in isNewBadHtml. A live stream whose uri equals this value is shown with empty
	 * metadata instead of starting a fetch. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that needs expanding. In that case the
	 * list arrives through Audio179738_PlaylistManager, the refresh action is kept, onStop saves
	 * the list and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList call or service connection starts playback at track 0 and
	 * clears the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgressIndicator runs before the options menu exists. onCreateOptionsMenu then
	 * applies the spinner. The flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be on screen. The dialog's OK button and its cancel
	 * listener clear it. onPrepareDialog and onSaveInstanceState read it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AdsConfig.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int appNameId = -1;
	/**
	 * Ringtone request that is waiting on a permission. The type is 1 for ringtone, 2 for
	 * notification and 3 for alarm, and the position is a playlist index. A value of -1 in either
	 * field means nothing is pending, and every finishing path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private static boolean firstRun = true;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * The single Toast reused by showToast, which only replaces its text and shows it again.
	 */
	private Toast toast = null;
	private int controlsBackgroundColor;
	/**
	 * Tints for active and inactive controls. applyThemeColors replaces both from the toolbar
	 * theme or from a given color, and the indicator updaters switch between them by mode.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Gates for the context-menu entries and their handlers. Ringtone, notification and alarm
	 * start false here, and share starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action.
	 */
	private boolean shareMenuShown = true;
	/**
	 * Phase of the blink. The next tick shows the time view when this is true and hides it when
	 * false, then flips the value.
	 */
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private static AdHelper helper = new AdHelper();

	// Toggles the current time view on and off so that it blinks while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service while it plays. Each run copies the position into the seek bar and the
	 * current-time label, then reposts itself on the seek bar after 1000 ms only if playback
	 * continues, so the loop ends by itself once playback stops or pauses. A position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(Audio179738.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share line for one item. It takes the title followed by whichever of album,
	 * artist and year are non-empty, in parentheses and comma separated. With no title, the uri
	 * alone is used. For title "Song", album "Live", no artist and year "1999", the text is "Song
	 * (Live, 1999)". The result is always wrapped by the listening_to string, even when the text
	 * is empty.
	 */
	private String listeningToText(AudioItem item)
	{
		String text = "";

		if (item != null && item.title != null && item.title.length() > 0)
		{
			text = item.title;

			final String album = item.album;
			final String artist = item.artist;
			final String year = item.year;
			final boolean hasAlbum = (album != null && album.length() > 0);
			final boolean hasArtist = (artist != null && artist.length() > 0);
			final boolean hasYear = (year != null && year.length() > 0);

			if (hasAlbum || hasArtist || hasYear)
			{
				text = text + " (";

				if (hasAlbum)
				{
					text = text + album;

					if (hasArtist)
						text = text + ", " + artist;

					if (hasYear)
						text = text + ", " + year;
				}
				else if (hasArtist)
				{
					text = text + artist;

					if (hasYear)
						text = text + ", " + year;
				}
				else if (hasYear)
					text = text + year;

				text = text + ")";
			}

			// Remote items append a space and their uri, so the example above becomes "Song (Live,
			// 1999) " followed by the uri.
			if (item.isRemote())
			{
				if (text.length() > 0)
					text = text + " ";

				text = text + item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks Audio179738_PlaylistManager to load the saved JSON playlist. maxAge is in milliseconds;
	 * the shown callers pass 86400000, which is one day, or 0. PlaylistManagerReceiver handles the
	 * answer, and a PLAYLIST_NOT_LOADED reply falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.action.LOAD", null, this, Audio179738_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179738_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds the audio service and registers the three receivers, each only if this has not already
	 * been done, so each onStart rebuilds exactly what the matching onStop tore down.
	 * updateSeekBar runs at the end, and onServiceConnected repeats it once the service reference
	 * is set.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev531164.app555919.audio.action.START", null, this, AudioService.class);
			// The bind intent carries the START action and player type 0, the same player type
			// that the play button sends.
			intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (null != audioServiceReceiver)
			{
				this.registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == ringtoneReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (null != ringtoneReceiver)
			{
				this.registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (null != playlistManagerReceiver)
			{
				this.registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * On connect, takes the AudioService from the binder, refreshes the seek bar and starts the
	 * blink if playback is paused. It then reconciles playlists: differing non-empty lists are
	 * left alone. Finally the shuffle and repeat indicators are redrawn from the stored
	 * preferences, not from either list.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (null != blinkHelper)
					blinkHelper.start();
			}

			// After the service adopts the activity's list, or the activity adopts the service's
			// instance, both sides hold the same Playlist object. Index moves made by either side
			// are then seen by the other.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0)
				{
					// The service does not have a playlist, so copy it from the activity.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(serviceList))
				{
					// The two playlist look to be the same, so copy the service's version to the activity.

					playlist = serviceList;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}

				}

				// A refresh requested before the connection existed starts track 0 now. The flag
				// is cleared so it fires only once.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * On connect, stores the cache service and asks it to play from the Audio179738_cache.dat
	 * file. On disconnect, clears the bound flag and playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.requestPlay("Audio179738_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Completion callback of the metadata tasks. It clears the task and the pending item at once,
	 * then posts the UI work to the activity's handler. That work closes the progress dialog (3),
	 * fills the dialog fields and opens the track-info dialog (2). With real metadata, the title
	 * gains the stream's song title after a blank line and the Shoutcast field lists status,
	 * listeners, peak, maximum and bitrate. Artist, album and year are always blanked here, so
	 * onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata info)
	{
		currentTrackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog drops the managed progress dialog entirely instead of hiding
					// it, so the next showDialog(3) creates it again through onCreateDialog.
					removeDialog(3);

					if (info != null && info != TrackMetadata.empty())
					{
						// line.separator is the platform newline, so two of them leave a blank
						// line between the item title and the song title.
						String Break = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + Break + Break + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + Break + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + Break + getString(R.string.metadata_peak_listeners, info.peakListeners) + Break + getString(R.string.metadata_max_listeners, info.maxListeners) + Break + getString(R.string.metadata_bitrate, info.bitrate);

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
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					if (isNewBadHtml(item.uri))
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Only SHUFFLE uses the active tint, and it keeps whatever drawable the button already has.
	 * SEQUENTIAL and any other mode reset the shuffle icon and use the inactive tint. A layout
	 * without the button is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, redraws the
	 * indicator, stores the mode name under PLAYLIST_MODE, and shows message as a toast when it is
	 * non-empty. Choosing SHUFFLE reshuffles every time it is chosen, even when shuffle was
	 * already on. With no activity playlist, the service list is shuffled whenever SHUFFLE is
	 * chosen.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// Only shuffle the service's playlist if it is a different one.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		// This is the same named preference file used by setRepeatMode and by both mode getters.
		// commit writes the value to storage before returning.
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat icon, both
	 * tinted with the active color. OFF and any other value show the plain icon in the inactive
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat is pushed to the service through setRepeatMode and set on the
	 * activity's list. It is then drawn, stored under REPEAT_MODE and announced by toast when
	 * message is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers back-button or outside-touch dismissal, so callers can reset pending state
	 * on every way out.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	/**
	 * When both buttons exist, exactly one is visible. Pause shows only when playing is true and
	 * the service holds this activity's playlist, so playback of another list still shows play.
	 * The buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. A null uri counts as not new, so it
	 * never triggers a fetch.
	 */
	private boolean isNewBadHtml(String trackUri)
	{
		return (trackUri != null && !trackUri.equals(lastBadHtml));
	}

	/**
	 * Records type and position, then takes one of three paths. It shows an explanation before
	 * asking, asks directly, or, when WRITE_EXTERNAL_STORAGE is already granted, calls
	 * setAsRingtone at once and clears the pending pair. The permission request code is the type
	 * itself (1, 2 or 3), which onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void requestStoragePermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// pendingType is read here because this callback runs later. It
								// equals this call's type unless a newer request replaced it in
								// the meantime.
								ActivityCompat.requestPermissions(Audio179738.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Maps the type to a RingtoneManager kind: 1 is ringtone, 2 notification and 3 alarm.
			// Any other type does nothing, but the pending pair is still cleared.
			switch (type)
			{
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created once with empty text and
	 * reused afterwards.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this package. Request code 50 is
	 * picked up in onActivityResult, which continues with requestStoragePermission if access was
	 * granted. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app555919"));
						startActivityForResult(intent, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Finds and caches the total-time view on first use. A layout without that view ignores the
	 * call.
	 */
	private void setTotalTime(String value)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	/**
	 * With -1, the active color is the text color of the toolbar theme, and it stays unchanged if
	 * that theme attribute is not set; otherwise themeColor is used. The inactive color starts
	 * equal to the active one and is derived from it through the toolbar theme when there is one.
	 * Transport controls, title and times get the active color and both indicators get the
	 * inactive one.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
			// Choose text color based on theme.

			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
			activeColor = themeColor;

		inactiveColor = activeColor;

		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);

		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		final ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null)
			total.setTextColor(activeColor);
	}

	/**
	 * Theme hook from the base activity. It stores and paints the controls background, then tints
	 * every control with color.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int color)
	{
		// -1 leaves the background unchanged.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}

		applyThemeColors(color);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream, and, for the ringtone type only, that the device is a
	 * phone. The first failed check shows a long toast. On success, the item, the playlist folder
	 * and the RingtoneManager type go to SetRingtoneService as extras.
	 */
	private void setAsRingtone(int position, int type)
	{
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (isGsmPhone() || type != RingtoneManager.TYPE_RINGTONE)
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the RingtoneManager kind for use in toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name = "";
		switch (type)
		{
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

	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	/**
	 * Stops the blink and forces the time view visible, because the blink may have left it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the activity playlist to position. Only if the adapter has an item there and the
	 * service is known does it hand the playlist to the service and send the play action with
	 * TRACK_INDEX. titleView is cleared so the next updateSeekBar reloads the title from the
	 * service. When not bound, the same play intent is used to bind; otherwise the seek bar is
	 * refreshed now.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", position);
				this.startService(intent);

				titleView = null;

				if (!serviceBound)
				{
					bindRequested = true;
					this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	/**
	 * Also records the text in statusText, which is saved with the instance state and restored in
	 * onCreate.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds an expander for the Audio179738 playlist path using the stored shuffle and repeat
	 * modes. It places the expander's playlist in the manager's static slot, then sends EXPAND
	 * with the ids of the four resource arrays and the JSON filename, asking for a save
	 * afterwards. The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio179738_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio179738/playlist_555919_531164_179738";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();

		Audio179738_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179738_track_files);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179738_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179738_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179738_track_types);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179738_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		this.showProgressIndicator();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
	 * then scrolls to the first fully visible row stored by savePreferences, or row 0 if nothing
	 * was stored.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179738));
			else
			{
				final PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh plays track 0 when the service is stopped, or when it is paused on
			// a different list. A service paused on this same list is left alone. The flag is
			// cleared in every case.
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean latePlayback = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !latePlayback))
					playTrack(0);
				refreshPending = false;
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.prepare();

				// Both receiver callers assign newPlaylist to the playlist field first, so this
				// test compares the service list with the new list itself. The current track is
				// carried over only when they do not match but isSameAs holds. If isSameAs fails,
				// the method returns before playerState or the service list is changed.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
						return;

					// The service list's index is trusted only if it points at the item the
					// service is actually on. Otherwise the service's current item is looked up in
					// the new list, first as an item and then by uri. For example, if the service
					// plays X, its list index is -1 and X sits at index 2 of the new list, the new
					// list's current index becomes 2. If X is not found, the index stays
					// unchanged.
					int activeTrackIndex = serviceList.getCurrentIndex();

					if (activeTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(activeTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem activeItem = audioService.getCurrentItem();

						if (activeItem != null)
						{
							activeTrackIndex = newPlaylist.indexOf(activeItem);
							if (activeTrackIndex == -1)
								activeTrackIndex = newPlaylist.indexOfUri(activeItem.uri);
						}
						else
							activeTrackIndex = -1;
					}

					if (newPlaylist.isValidIndex(activeTrackIndex))
						newPlaylist.setCurrentIndex(activeTrackIndex);
				}

				// The new list inherits the service's playback state, which savePreferences later
				// writes as playerState.
				newPlaylist.playerState = audioService.getState();
			}

			// This point is also reached when the service had no list, and the new list is then
			// handed over without any index or state change.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reads the stored REPEAT_MODE name, with OFF as the default. The fallback chain of playlist,
	 * then service, then OFF applies only when getSharedPreferences returns null. A stored name
	 * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default. The stored
	 * preference, not the playlist, decides what the indicators and menus show.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555919.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Writes the first fully visible row to the activity's own preferences, storing 0 when no row
	 * is fully visible. With a playlist, it also writes the player state name and the current
	 * index. Nothing is written before the layout manager exists.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == -1)
				firstVisibleItem = 0;

			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Shared gate used by the buttons, the seek bar and the receivers. It is true only when the
	 * service is known and holds a list that isSameAs the activity's list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Writing system settings needs explicit user consent from API 23 (M) on. Earlier versions
	 * take no check here and return true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Each entry carries the playlist position as its item id and its action as its group id,
	 * which onContextItemSelected reads back. An invalid position adds nothing. A null item gets
	 * the generic header and no track-info entry, and the ringtone entry appears only when
	 * ringtones are allowed and the device is a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && isGsmPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * True when the device reports any phone type other than PHONE_TYPE_NONE, or when no
	 * TelephonyManager is available. Within this activity it gates only the ringtone type.
	 */
	private boolean isGsmPhone()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Puts an indeterminate spinner in place of the refresh action. Before the menu exists, it
	 * sets startProgressWhenReady instead, so onCreateOptionsMenu calls this method again once
	 * refreshMenuItem is known.
	 */
	private void showProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		}
		else
			this.startProgressWhenReady = true;
	}

	/**
	 * Restores the refresh icon and drops any deferred spinner request.
	 */
	private void hideProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar again on each call, because onStop drops it. The bar is enabled only
	 * while the service holds this playlist. When the service is prepared, the maximum is the
	 * duration and the progress and times come from the service, with -1 shown as 0:00; the title
	 * is loaded if titleView was cleared. While playing, progressUpdater is scheduled for one
	 * second later.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					final int duration = audioService.getPosition();

					if (duration != -1)
					{
						seekBar.setProgress(duration);
						setCurrentTime(TimeFormatter.format(duration));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int total = audioService.getDuration();

					if (total != -1)
					{
						setTotalTime(TimeFormatter.format(total));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// A new listener is set on each call. Dragging seeks the service only while it
				// holds this playlist, but the time label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Passes the playlist through the manager's static setPlaylist before starting SAVE, so the
	 * manager takes it from there and not from an intent extra.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.action.SAVE", null, this, Audio179738_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.FILENAME", "Audio179738_playlist.json");
		Audio179738_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access now
	 * exists and a request is pending, the flow continues with requestStoragePermission; if not,
	 * the pending pair is cleared. Every code still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
					requestStoragePermission(pendingType, pendingPosition);
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds the controls and the list, restores track-info and menu state from
	 * savedInstanceState, then obtains a playlist. If the manager is idle, an expandable playlist
	 * is loaded from its saved JSON; otherwise the list is built straight from the four resource
	 * arrays and shown. If the manager is already busy, the result is left to
	 * PlaylistManagerReceiver and only the spinner is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio179738_activity_title);

		boolean showingOrGettingTrackInfo = false;

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so that music_controls can be found again
			// in applyThemeColors.
			controls.setInflatedId(ViewStub.NO_ID);
			View result = controls.inflate();

			if (result == null)
				controls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// setHasFixedSize tells RecyclerView that changes to the items do not change its own size.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showingOrGettingTrackInfo = (showingTrackInfo || pendingTrackItem != null);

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		if (!Audio179738_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio179738_track_types, R.array.Audio179738_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is one day. When track info is on screen or being fetched, 0 is
				// passed instead.
				loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio179738/playlist_555919_531164_179738";
				expander = expander.fromResources(this, R.array.Audio179738_track_files, R.array.Audio179738_track_titles, R.array.Audio179738_track_descriptions, R.array.Audio179738_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}

		}
		else
		{
			// Only a fresh start recomputes expandability; a recreated activity keeps the values
			// restored from the bundle.
			if (null == savedInstanceState)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio179738_track_types, R.array.Audio179738_track_files);

			if (Audio179738_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 picks the colors from the toolbar theme; see applyThemeColors(int).
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int index = item.getItemId();

		// The item id carries the playlist position, put there by onCreateItemContextMenu. An id of -1
		// is never treated as a position.
		if (index != -1)
		{
			// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info, as added
			// in onCreateItemContextMenu. The rest act on playback and on the download cache.
			switch (item.getGroupId())
			{
				case 1:
					// The write-settings check comes first. requestStoragePermission runs right
					// away only when writing settings is already allowed; otherwise it runs after
					// the settings screen returns with code 50.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;

				case 4:
					if (shareAllowed)
					{
						Intent sendIntent = null;

						if (playlist != null)
						{
							final AudioItem selectedItem = playlist.getItem(index);

							if (selectedItem != null)
							{
								String currentlyPlaying = listeningToText(selectedItem);

								// When the item's text is empty, the line falls back to the app
								// name.
								if (currentlyPlaying.length() == 0)
									currentlyPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);
							}
							else
								Toast.makeText(this, com.mivorio.dev531164.app555919.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, com.mivorio.dev531164.app555919.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							selectedItem.type.isLiveStream();
							// onPrepareDialog for the progress dialog picks up pendingTrackItem
							// and starts the fetch.
							pendingTrackItem = selectedItem;
							showDialog(3);
						}
					}
					break;

				// Group 11 downloads into the cache with autoplay and group 12 without it. Live
				// streams and items that are not downloadable are skipped. Without a bound cache
				// service, a DOWNLOAD intent carries the uri and the autoplay flag instead.
				case 11:
					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, true);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", true);
								this.startService(intent);
							}

							Analytics.logEvent("Audio", "Play", "Audio179738");
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, false);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						final AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				case 14:
					playTrack(index);
					Analytics.logEvent("Audio", "Play", "Audio179738");
					break;

				case 15:
					playTrack(index);
					Analytics.logEvent("Audio", "Play", "Audio179738");
					break;

				case 16:
					// Pause and stop apply only to the service's current track on this playlist.
					// Any other position is ignored.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						boolean update = false;

						// On the current track of this playlist, the service seeks to 0 and the
						// cached progress is reset. On any other track, only the cached progress
						// is reset, and only with a bound cache service. The list is redrawn when
						// something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}

							update = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							update = true;
						}

						if (update)
						{
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null)
								a.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when the service is not bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(selectedItem.uri);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev531164.app555919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555919.extra.FROM_URI", selectedItem.uri);
								this.startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog and 3 is the indeterminate progress shown while
	 * fetching. Both are filled or started in onPrepareDialog, which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				// trackInfoView is replaced each time this dialog is created, and onPrepareDialog
				// and onSaveInstanceState read the view made most recently.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling aborts the running task and removes the dialog, so a later
						// request creates a new one.
						if (currentTrackInfoTask != null)
						{
							// Cancel the operation
							currentTrackInfoTask.cancel(true);
							currentTrackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;

		}

		return dialog;
	}

	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 * retainingInstance is reset here and set in onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();
		retainingInstance = false;
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with the share icon, or removed when
		// shareMenuShown is false.
		if (shareMenuShown)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh action. Its MenuItem is remembered so
		// showProgressIndicator can swap in the spinner, and a spinner requested before the menu
		// existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showProgressIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any metadata fetch, drops the pending item and the service reference, and stops the
	 * blink timer so it no longer toggles the time view.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (currentTrackInfoTask != null)
		{
			// Cancel the asynchronous operation
			currentTrackInfoTask.cancel(true);
			currentTrackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		if (null != blinkHelper)
			blinkHelper.stop();
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Prefers the service's now-playing text when the service is prepared and that text is
			// not the no_track string, and appends the uri for a remote item. Otherwise the
			// playlist's current item is described. Empty text falls back to the app name.
			case R.id.share:
				String currentlyPlaying = "";

				if (null != audioService && audioService.isPrepared())
				{
					String audioTitle = audioService.getNowPlayingText();

					if (audioTitle != null && audioTitle.length() > 0
							&& !audioTitle.equals(getString(R.string.no_track)))
					{
						currentlyPlaying = getString(R.string.listening_to, audioTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (currentlyPlaying.length() > 0)
							currentlyPlaying = currentlyPlaying + " ";

						currentlyPlaying = currentlyPlaying + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					currentlyPlaying = listeningToText(playlist.getCurrentItem());
				}

				if (currentlyPlaying.length() == 0)
					currentlyPlaying = getString(R.string.listening_to, AdsConfig.getAppName(this, appNameId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;

			// The scroll position is saved before expanding, so refreshList can restore it when
			// the expanded list arrives.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();

				Analytics.logEvent("Audio", "Refresh", "Audio179738");
				Analytics.logEvent("Audio", "Refresh", null);

				handled = true;
				break;

			// The shuffle choices leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat choices need a playlist; without one they fall through to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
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

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
			// Play hands the activity playlist to the service and plays its current index, or
			// index 0 when there is no playlist, with player type 0.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);
				this.startService(intent);

				Analytics.logEvent("Audio", "Play", "Audio179738");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go through the service when it holds this playlist. Otherwise they
			// only move the playlist cursor and redraw the list, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
			// playlist's field.
			final Playlist.ShuffleMode currentMode = getPlaylistMode();

			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in a
			// toast.
			final Playlist.RepeatMode currentMode = getRepeatMode();

			switch (currentMode)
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
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone types used by requestStoragePermission. A grant
	 * applies the pending position, while a denial or an empty result does nothing. The pending
	 * pair is cleared afterwards for every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * For dialog 2, fills the prepared track-info view. For dialog 3, starts the fetch for
	 * pendingTrackItem, whose result reaches showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					// Each section (artist, album, year, shoutcast, description) shows its
					// heading, divider and text only when its value is non-empty, and hides all
					// three otherwise.
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the newly set description
								// has been laid out; before layout there is no content height to
								// scroll within.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackItem;

			if (item != null)
			{
				// A live stream fetches metadata by uri only when isNewBadHtml is true. A uri
				// equal to lastBadHtml gets empty metadata at once.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						currentTrackInfoTask = new MetadataFetchTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata info)
							{
								showTrackInfo(item, info);
							}
						});
						((MetadataFetchTask)currentTrackInfoTask).execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata info)
						{
							showTrackInfo(item, info);
						}
					};

					// Asset tracks are opened relative to the playlist folder when one is set, so
					// folder "music" and uri "a.mp3" give "music/a.mp3". If opening fails, empty
					// metadata is shown through the handler, so the progress dialog still closes.
					if (item.isAsset())
					{
						currentTrackInfoTask = new AssetInfoTask(listener);

						try
						{
							String path = item.uri;

							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								path = playlist.folder + "/" + path;

							AssetFileDescriptor fd = this.getAssets().openFd(path);
							((AssetInfoTask)currentTrackInfoTask).execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTrackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}

					}
					else
					{
						// Other non-live items are read by StreamInfoTask from their uri.
						currentTrackInfoTask = new StreamInfoTask(listener);
						((StreamInfoTask)currentTrackInfoTask).execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Without an item, the progress dialog is removed through a posted runnable, so
				// the removal runs after the current show has finished.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
	 * modes. An unknown repeat value checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mode = menu.findItem(R.id.shuffle_mode);

		if (mode != null)
		{
			SubMenu subMenu = mode.getSubMenu();

			if (subMenu != null)
			{
				mode = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (mode != null)
					mode.setChecked(true);
			}
		}

		mode = menu.findItem(R.id.repeat_mode);

		if (mode != null)
		{
			SubMenu subMenu = mode.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int id;

				switch (repeat)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				mode = subMenu.findItem(id);

				if (mode != null)
					mode.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When the activity comes back from stopped with an expandable list, it refreshes ads and
	 * reacts to the manager's stored status. EXPANDED expands again, SAVED reloads with a one-day
	 * maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Audio179738_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys here match those read in onCreate. The scroll offset is taken from the live dialog
	 * only while it is showing; otherwise it is not written, and onCreate then reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds and clears both bind flags so the next onStart
	 * binds again, and unregisters and nulls each receiver. titleView and seekBar are dropped to
	 * force fresh lookups, and the spinner is hidden.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio179738_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (null != audioServiceReceiver)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != ringtoneReceiver)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistManagerReceiver)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		this.hideProgressIndicator();
	}

	/**
	 * A tap plays that track through playTrack and logs a play event. Negative indexes are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			Analytics.logEvent("Audio", "Play", "Audio179738");
		}
	}

	/**
	 * Reconciles download-cache entries with the playlist off the main thread and reports whether
	 * any entry changed, after which onPostExecute redraws the list. The activity field must be
	 * set before execute, since doInBackground reads the playlist and both services through it.
	 * Both loops check isCancelled for each item, so a cancel from onStop ends them early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio179738 activity;

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean saveEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				boolean playingThisList = false;
				AudioItem currentItem = null;

				if (activity.audioService != null)
				{
					playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							final String path = item.uri;
							final boolean isCurrentTrack = item.matches(currentItem);

							// For each cached entry, the saved flag is cleared when the file is
							// missing or caching is disabled. A QUEUED entry is downloaded when
							// auto-download is on. A PLAYING or STREAMING entry that is not the
							// current track of this playlist is set to STOPPED.
							if (activity.audioCacheService.contains(path))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(path);
								boolean readyToPlay = cacheItem.saved;
								boolean fileExists = saveEnabled && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getPath(path)).exists();

								if (readyToPlay && !fileExists)
								{
									activity.audioCacheService.setSaved(path, false);
									changed = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								if (queueEnabled && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri, false, false);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playingThisList || !isCurrentTrack)
									{
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track of this playlist takes its state from the service:
							// STREAMING or PLAYING while playing and PAUSED while paused, while a
							// stopped service leaves it as is. This step runs whether or not the
							// cache already holds the uri.
							if (playingThisList && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the saved-file check runs.
					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							final String path = item.uri;

							if (activity.audioCacheService.contains(path))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(path);
								boolean readyToPlay = cacheItem.saved;
								boolean fileExists = saveEnabled && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getPath(path)).exists();

								if (readyToPlay && !fileExists)
								{
									activity.audioCacheService.setSaved(path, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task never touches the list, even when entries changed.
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies service broadcasts to the UI. It returns at once unless the service holds this
	 * activity's playlist, so playback of another list leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", 0);

				// A missing or unknown state is ignored.
				if (state == null)
					return;
				AudioService.PlaybackState playbackState;
				try
				{
					playbackState = AudioService.PlaybackState.valueOf(state);
				}
				catch (IllegalArgumentException e)
				{
					return;
				}
				// Preparing resets progress and shows pause. Stopped resets progress, shows play
				// and blanks a real title. Playing restarts the seek-bar updates. Paused shows
				// play and starts the time blink. Every state that parses redraws the list
				// afterwards.
				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (null != blinkHelper)
							blinkHelper.start();

						break;

					default:
						break;
				}

				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty title becomes the no_track text. A non-empty one is blanked while the
				// service is stopped and the label still holds a real title.
				String title = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev531164.app555919.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title; a missing message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					Audio179738.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Takes playlists from the manager's static slot after LOAD or EXPAND, re-applies the stored
	 * modes, syncs the service and redraws. PLAYLIST_NOT_LOADED falls back to expanding, and an
	 * ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean sync = true;

			if ("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sync is decided before playlist is replaced, so it asks whether the service held
				// nothing or held the old list. A null service makes it false, which also keeps
				// the later setPlaylist call from running.
				sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist pl = Audio179738_PlaylistManager.getPlaylist();

				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved again and the seek bar is refreshed. The expanded
					// branch below skips both but hides the spinner.
					savePlaylist();

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (null != blinkHelper)
							blinkHelper.start();
					}
				}
			}
			else if ("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist pl = Audio179738_PlaylistManager.getPlaylist();

				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideProgressIndicator();
			}
			else if ("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev531164.app555919.Audio179738.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String stringStatus = intent.getStringExtra("com.mivorio.dev531164.app555919.PlaylistManager.extra.STATUS");

				if (null != stringStatus)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

					switch (status)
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
	 * Receives the results of SetRingtoneService. Both RINGTONE_SET and ERROR are matched, and
	 * neither leads to further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev531164.app555919.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
