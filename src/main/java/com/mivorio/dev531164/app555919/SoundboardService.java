/*
 * Specializes AudioService for short sounds. The playback hooks are left empty, audio focus is
 * requested as transient with ducking allowed, and a play request while already playing restarts
 * the sound from the start. onStartCommand maps soundboard action strings to the base class
 * request handlers, and the service always returns START_NOT_STICKY.
 */
package com.mivorio.dev531164.app555919;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    final void requestAudioFocus() {

        // Asks only when not already focused and a helper exists. The state becomes Focused only
        // if the helper grants the request; otherwise it is left unchanged.
        if ((audioFocus != AudioService.AudioFocus.Focused) && (audioFocusHelper != null) && (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)))
            audioFocus = AudioService.AudioFocus.Focused;

    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void updateMediaInfo(final String startUrl, final long len) {
    }

    @Override
    protected final void onMediaChanged(final String mediaID) {
    }

    @Override
    final void processPlayRequest(Intent intent) {

        // Restart a sound that is already playing from the beginning
        if ((playbackState == AudioService.PlaybackState.Playing) && (player != null) && (player.supports(PlayerCommands.Command.SEEK_TO)))
            player.seekTo(0);

        // The base handler runs after the seek, whether or not a restart happened.
        super.processPlayRequest(intent);

    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev531164.app555919.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev531164.app555919.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev531164.app555919.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev531164.app555919.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev531164.app555919.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getStartCommandMode() {
        return START_NOT_STICKY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent carries no action, so nothing is dispatched.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // Action strings are compared exactly; an unrecognised action is ignored and still returns
        // START_NOT_STICKY.
        if ("com.mivorio.dev531164.app555919.soundboard.action.PLAY".equals(action)) {
            processPlayRequest(intent);
        } else if ("com.mivorio.dev531164.app555919.soundboard.action.PAUSE".equals(action)) {
            processPauseRequest(true);
        } else if ("com.mivorio.dev531164.app555919.soundboard.action.SKIP".equals(action)) {
            processSkipRequest();
        } else if ("com.mivorio.dev531164.app555919.soundboard.action.STOP".equals(action)) {
            processStopRequest();
        } else if ("com.mivorio.dev531164.app555919.soundboard.action.REWIND".equals(action)) {
            processRewindRequest();
        } else if ("com.mivorio.dev531164.app555919.soundboard.action.URL".equals(action)) {
            processUrlRequest(intent);
        } else if ("com.mivorio.dev531164.app555919.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.mivorio.dev531164.app555919.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }

        return START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Called when the MediaPlayer finishes preparing. The state is set to Playing before the
        // notification is refreshed and the player is started.
        setState(AudioService.PlaybackState.Playing);

        String stateString = getString(com.mivorio.dev531164.app555919.R.string.audio_notification_playing);
        // The notification text is the now-playing text followed by the localized playing label in
        // parentheses.
        updateNotification(getNowPlayingText() + " (" + stateString + ")");
        startPlayer();

    }
}
