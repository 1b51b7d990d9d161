/*
 * Keeps one MediaPlayer at a time and drives it from actions that arrive by start intents or by
 * direct calls from bound screens. A play request goes through playTrack, which builds a fresh
 * Player and prepares it asynchronously. onPrepared then switches to Playing and hands over to
 * startPlayer, which applies whatever audio focus the service holds. Completion advances the
 * playlist, and errors retry the same track. setPlaylist must come before any play, skip or
 * previous request has an effect. Each change of playbackState goes through setState, so the
 * screens see it as a broadcast.
 */
package com.mivorio.dev531164.app555919;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: bundled tracks from the assets, remote ones
 * from the downloaded file when the cache (AudioCacheService) has it, else over the network.
 * Screens bind it (action START), hand it their playlist and send it the actions its getters
 * give; it tells them what happens with the broadcasts
 * com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED (extras STATE, PLAYER_TYPE),
 * POSITION_CHANGED (SEEK_POSITION), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED
 * and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from playTrack until onPrepared; the name of the state is sent as the STATE
     * extra.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * NoFocusNoDuck keeps the player paused, NoFocusCanDuck plays at volume 0.1, and Focused plays
     * at full volume (see startPlayer).
     */
    enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    /** A MediaPlayer that tells whether its source supports a command. */
    static class Player extends MediaPlayer {

        /**
         * Only seeking is ever supported, and only when the player knows a positive duration;
         * MediaPlayer reports -1 when there is none, as with many live streams.
         */
        boolean supports(PlayerCommands.Command command) {
            return command == PlayerCommands.Command.SEEK_TO && getDuration() > 0;
        }
    }

    /**
     * Uses the same listener for the request and the abandon call, which lets AudioManager match
     * the two.
     */
    static class AudioFocusHelper {

        private final AudioManager audioManager;
        private final AudioManager.OnAudioFocusChangeListener listener;

        AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.listener = listener;
        }

        boolean requestFocus(int durationHint) {
            // Any result other than GRANTED counts as refused, and the caller then leaves
            // audioFocus as it was.
            return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(listener);
        }
    }

    /** Errors in a row on one track before playback gives up; the screens reset it. */
    private static final int MAX_RETRIES = 3;

    /**
     * Null whenever no track is loaded; releasePlayer frees it and clears this field.
     */
    Player player;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * playTrack does not reset it, so retries of one track add up until someone sets it back.
     */
    public int retryCount;

    private Playlist playlist;
    /** The track in the player. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /** Resume when audio focus comes back after it was lost for a while. */
    private boolean autoPlay;
    /**
     * Echoed in every STATE_CHANGED broadcast; a bind or start intent without the extra keeps the
     * old value.
     */
    private int playerType;
    private CacheReceiver cacheReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // Listens for the cache's DOWNLOADED and ALREADY_IN_CACHE broadcasts, which may carry the
        // AUTOPLAY extra.
        IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555919.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev531164.app555919.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new CacheReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the export flag can be given; as not exported, the receiver gets no
            // broadcasts from other apps.
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters first, so a cache broadcast can't start a track while the player is being
        // released.
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder on this same service.
        playerType = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, and then nothing is
        // done.
        if (intent != null) {
            playerType = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                processPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(true);
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getNextAction().equals(action)) {
                processSkipRequest();
            } else if (getPreviousAction().equals(action)) {
                processPreviousRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            }
        }
        // START_STICKY: if the system kills the service, it recreates it and calls this again with
        // a null intent.
        return getStartCommandMode();
    }

    int getStartCommandMode() {
        return START_STICKY;
    }

    int getNotificationId() {
        // The same id is used by startForeground and updateNotification, so an update replaces the
        // playing notification.
        return 2;
    }

    public String getPlayAction() {
        return "com.mivorio.dev531164.app555919.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev531164.app555919.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev531164.app555919.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev531164.app555919.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev531164.app555919.audio.action.PREVIOUS";
    }

    /** Back to the start of the track. */
    public String getRewindAction() {
        return "com.mivorio.dev531164.app555919.audio.action.REWIND";
    }

    /**
     * Plays the playlist's track TRACK_INDEX (else its current track). The track already in the
     * player goes on (or resumes) from where it is.
     */
    void processPlayRequest(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the playlist's current track plays; an index out of range leaves
        // everything unchanged.
        int index = intent.getIntExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        requestAudioFocus();
        AudioItem item = playlist.getItem(index);
        // Three cases. The same track, already loaded and playing or paused, resumes without a
        // reload. The same track still preparing is left alone, because onPrepared will start it.
        // Anything else loads anew. For example, tapping a preparing track twice does not restart
        // its preparation.
        if (player != null && AudioItem.areSame(item, currentItem) && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            setState(PlaybackState.Playing);
            startPlayer();
        } else if (!AudioItem.areSame(item, currentItem) || playbackState != PlaybackState.Preparing) {
            playTrack(item);
        }
    }

    /** Pauses a playing track; giveUpFocus lets other apps play meanwhile. */
    void processPauseRequest(boolean giveUpFocus) {
        // Only a Playing state pauses; the player is then known to exist. The notification stays,
        // but the service leaves the foreground.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            onPlaybackPaused();
        }
        // onAudioFocusChange passes false, because there the focus is already lost.
        if (giveUpFocus && audioFocus != AudioFocus.NoFocusNoDuck) {
            audioFocusHelper.abandonFocus();
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            processPauseRequest(true);
        }
    }

    /**
     * The intent goes on to processPlayRequest, so a TRACK_INDEX in it can switch to another
     * track.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            processPlayRequest(intent);
        }
    }

    void processStopRequest() {
        // Releasing first means no late player callback can come after the Stopped broadcast.
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (audioFocus != AudioFocus.NoFocusNoDuck) {
            audioFocusHelper.abandonFocus();
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
        onPlaybackStopped();
        // stopSelf only ends the service once no screen is bound to it.
        stopSelf();
    }

    /** The next track (Playlist.next: none past the last one unless all tracks repeat). */
    void processSkipRequest() {
        // When next gives no track, nothing changes and the current track goes on.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            requestAudioFocus();
            playTrack(playlist.getCurrentItem());
        }
    }

    void processPreviousRequest() {
        if (playlist != null && playlist.previous()) {
            requestAudioFocus();
            playTrack(playlist.getCurrentItem());
        }
    }

    void processRewindRequest() {
        seekTo(0);
    }

    /** Plays the URL of the intent's data on its own, outside any playlist. */
    void processUrlRequest(Intent intent) {
        // The URL serves as both title and uri. As a FILE item it plays from a cached copy when
        // one exists, and the playlist index stays where it was.
        String url = intent.getDataString();
        if (url != null) {
            requestAudioFocus();
            playTrack(new AudioItem(url, null, url, AudioItem.TrackType.FILE));
        }
    }

    void requestAudioFocus() {
        // Asks only when not already Focused. If the request is refused, audioFocus stays as it
        // was and startPlayer keeps the player paused.
        if ((audioFocus != AudioFocus.Focused) && (audioFocusHelper != null) && (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On regaining focus, a track that is Playing gets full volume back through startPlayer. A
        // track paused by a short loss (autoPlay) resumes once, and the flag is cleared.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (playbackState == PlaybackState.Playing) {
                startPlayer();
            } else if (autoPlay && playbackState == PlaybackState.Paused) {
                autoPlay = false;
                setState(PlaybackState.Playing);
                startPlayer();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking keeps playback going, but startPlayer lowers the volume to 0.1.
            audioFocus = AudioFocus.NoFocusCanDuck;
            if (playbackState == PlaybackState.Playing) {
                startPlayer();
            }
        } else {
            // Any other change counts as a loss. autoPlay is set only for a transient loss while
            // playing, so a permanent loss clears it.
            audioFocus = AudioFocus.NoFocusNoDuck;
            autoPlay = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && playbackState == PlaybackState.Playing;
            processPauseRequest(false);
        }
    }

    /** Loads the track into a new player; it starts once prepared (onPrepared). */
    private void playTrack(AudioItem item) {
        // Releases the old player first, so at most one player exists and the old one's callbacks
        // stop.
        releasePlayer();
        currentItem = item;
        // Falls back to the uri when the track has no title.
        nowPlayingText = item.title != null ? item.title : item.uri;
        player = new Player();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                // Bundled tracks live at <playlist folder>/<uri> in the assets; the descriptor can
                // be closed once it has been passed to setDataSource.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // the file AudioCacheService downloads the track to
                File cached = new File(new AudioCacheMap().createPath(item.uri));
                // No cached file means the track streams from its uri. A fresh AudioCacheMap is
                // enough here, because createPath depends only on the uri.
                streaming = !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            // Set before prepareAsync, so Preparing is broadcast before TRACK_CHANGED and before
            // onPrepared can run.
            setState(PlaybackState.Preparing);
            onMediaChanged(item.uri);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            sendError(getString(R.string.unable_to_play, nowPlayingText));
            processStopRequest();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // The duration is in ms.
        updateMediaInfo(currentItem.uri, mp.getDuration());
        startPlayer();
    }

    /** Plays at the volume audio focus allows; without focus the player waits. */
    void startPlayer() {
        // Without focus the state stays Playing but the player holds; the next AUDIOFOCUS_GAIN
        // calls startPlayer again.
        if (audioFocus == AudioFocus.NoFocusNoDuck) {
            if (player.isPlaying()) {
                player.pause();
            }
            return;
        }
        float volume = audioFocus == AudioFocus.NoFocusCanDuck ? 0.1f : 1.0f;
        player.setVolume(volume, volume);
        if (!player.isPlaying()) {
            player.start();
        }
        // Runs on every call, so each resume or focus change posts the foreground notification
        // again.
        onPlaybackStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    /** Tries the track again, MAX_RETRIES times in a row, then stops with an ERROR broadcast. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 3, a track is reloaded three times, and the fourth error stops
        // playback. Returning true keeps MediaPlayer from also calling onCompletion.
        if (currentItem != null && retryCount < MAX_RETRIES) {
            retryCount++;
            playTrack(currentItem);
        } else {
            sendError(getString(R.string.unable_to_play, nowPlayingText));
            processStopRequest();
        }
        return true;
    }

    /** Goes foreground with a notification while playing. */
    protected void onPlaybackStarted() {
        // The notification shows the now-playing text.
        startForeground(getNotificationId(), buildNotification(getNowPlayingText()));
    }

    protected void onPlaybackPaused() {
        // false keeps the notification shown while the service leaves the foreground; true, in
        // onPlaybackStopped, removes it.
        stopForeground(false);
    }

    protected void onPlaybackStopped() {
        stopForeground(true);
    }

    /** At the end of a track the playlist moves on as its repeat mode says, else playback stops. */
    protected void onPlaybackCompleted() {
        // next(COMPLETED) applies the playlist's repeat mode; when it gives no track, the service
        // stops completely.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentItem());
        } else {
            processStopRequest();
        }
    }

    /** A new track is loading. */
    protected void onMediaChanged(String mediaID) {
        // The broadcast carries no extras; receivers read the track from the service.
        sendBroadcast(broadcast("com.mivorio.dev531164.app555919.broadcast.TRACK_CHANGED"));
    }

    /** The track is prepared; startUrl is its uri, len its length in ms. */
    protected void updateMediaInfo(String startUrl, long len) {
        // The broadcast carries only the now-playing text, not the uri or the length.
        sendBroadcast(broadcast("com.mivorio.dev531164.app555919.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.dev531164.app555919.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    void updateNotification(String text) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification(text));
    }

    private android.app.Notification buildNotification(String text) {
        // This runs on each build; creating a channel whose id already exists keeps that channel
        // and may only update its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio", getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user can't swipe it away while it is shown.
        return new NotificationCompat.Builder(this, "audio")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    void setState(PlaybackState state) {
        // Broadcasts on every call, even when the state is unchanged.
        playbackState = state;
        sendBroadcast(broadcast("com.mivorio.dev531164.app555919.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev531164.app555919.extra.STATE", state.name())
                .putExtra("com.mivorio.dev531164.app555919.extra.PLAYER_TYPE", playerType));
    }

    private void sendError(String message) {
        sendBroadcast(broadcast("com.mivorio.dev531164.app555919.broadcast.ERROR")
                .putExtra("com.mivorio.dev531164.app555919.extra.ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String action) {
        // The category lets the broadcast match filters that list CATEGORY_DEFAULT, like the one
        // in onCreate.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is in the player, playing or paused. */
    public boolean isPrepared() {
        // Preparing does not count, so getPosition, getDuration and seekTo do nothing while a
        // track loads.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /** The track plays over the network, not from the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 without a prepared track. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 without a prepared track. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks, and broadcasts the new position, only when a track is loaded and its length is
        // known.
        if (isPrepared() && player.supports(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(position);
            sendBroadcast(broadcast("com.mivorio.dev531164.app555919.broadcast.POSITION_CHANGED")
                    .putExtra("com.mivorio.dev531164.app555919.extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist it reports OFF and SEQUENTIAL, and setRepeatMode is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A track downloaded with AUTOPLAY plays, when it is in the playlist. */
    private class CacheReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("com.mivorio.dev531164.app555919.extra.FROM_URI");
            // Plays only when the broadcast asks for AUTOPLAY and the uri is in the playlist;
            // indexOfUri gives -1 otherwise.
            if (intent.getBooleanExtra("com.mivorio.dev531164.app555919.extra.AUTOPLAY", false) && playlist != null && playlist.indexOfUri(uri) != -1) {
                processPlayRequest(new Intent().putExtra("com.mivorio.dev531164.app555919.extra.TRACK_INDEX", playlist.indexOfUri(uri)));
            }
        }
    }
}
