/*
 * Exercises AudioService, AudioCacheService with FileDownloader, AudioCacheSaver and
 * AudioCacheLoader, and SetRingtoneService without any screen. Each test builds a service and
 * sends it intents through onStartCommand or onHandleIntent on the test thread. It then reads the
 * service's state, the MediaPlayer shadow, files on disk and the broadcasts Robolectric recorded.
 * Remote tracks come from LocalAudioServer on the loopback interface, and AsyncTask work runs
 * inline. Started services are drained by runStartedServices, so each step has finished before its
 * assertions. Action, extra and broadcast names are the prefix P plus a suffix.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** AudioService, AudioCacheService (+ FileDownloader) and SetRingtoneService, driven as the audio screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServicesTest {

    /**
     * Package prefix for every action, extra and broadcast name, for example P + "extra.STATE".
     */
    private static final String P = "com.mivorio.dev531164.app555919.";
    /**
     * Duration in ms that every player source reports; trackEndAdvancesPerRepeatMode waits just
     * past it.
     */
    private static final int LENGTH = 2000;

    private Application app;
    /**
     * URL of tone-c523.mp3 on the port LocalAudioServer listens on; downloads of it are compared
     * in size with the bundled asset of the same name.
     */
    private String remote;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        remote = "http://127.0.0.1:" + LocalAudioServer.start().getPort() + "/audio/tone-c523.mp3";
        // Robolectric's player plays nothing: every source lasts LENGTH ms and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the calling thread; idle() then delivers
        // whatever it posts to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A fresh service with A (asset, index 0), C (the remote URL, index 1) and E (asset, index 2);
     * tests pick tracks by these indices and check titles.
     */
    private AudioService player(Playlist.RepeatMode repeatMode) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = new Playlist("test", "Test", Arrays.asList(
                new AudioItem("A", null, "tone-a440.mp3", AudioItem.TrackType.ASSET),
                new AudioItem("C", null, remote, AudioItem.TrackType.FILE),
                new AudioItem("E", null, "tone-e659.mp3", AudioItem.TrackType.ASSET)));
        playlist.repeatMode = repeatMode;
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * A negative trackIndex sends no TRACK_INDEX extra, as pause, stop, next and previous do.
     * Idling afterwards lets prepare callbacks and broadcasts run before the caller asserts.
     */
    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private AudioCacheService cache() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Passes the index file name the cache keeps in the app's files directory;
        // cacheStatesAndIndexSurviveRestart checks that file after onDestroy. The services this
        // call starts are run before returning.
        cache.requestPlay("Audio179758_cache.dat");
        runStartedServices();
        return cache;
    }

    private void cacheAction(AudioCacheService cache, String action, String uri) {
        // For example, "DOWNLOAD" becomes P + "AudioCache.action.DOWNLOAD". AUTOPLAY is always
        // set, which downloadsRemoteTrackAndPlaysItFromCache relies on.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true), 0, 1);
        runStartedServices();
    }

    /** Runs the intent services started so far, as the system would, and delivers their broadcasts. */
    private void runStartedServices() {
        // Handling an intent may start more services, so the loop drains Robolectric's queue until
        // it is empty; intents for other classes are taken off and dropped. Each handler runs
        // synchronously, so a download fetches from the local server on this thread.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
        // A final idle covers an empty queue and anything posted after the last handled intent.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps every broadcast sent during the test in sending order, so the filtered
        // list is chronological and its last entry is the newest.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        // Returns null when no broadcast with that action was sent.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @Test
    public void playsBundledTrackAndRemoteOne() {
        AudioService service = player(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastBroadcast(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals("A", lastBroadcast(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // Track 0 is an asset, so it is not streamed, and its duration is the LENGTH the media
        // provider reports.
        assertFalse(service.isStreaming());
        assertEquals(LENGTH, service.getDuration());

        // Index 1 switches the same player to the remote URL, which counts as streaming.
        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(remote), shadowOf(service.player).getDataSource());
        assertEquals("C", service.getCurrentItem().title);
    }

    @Test
    public void pausesSeeksResumesAndStops() {
        AudioService service = player(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 1);
        // The shadow clock does not move here, so the position is still 1500 after the pause and
        // the resume below.
        service.seekTo(1500);
        assertEquals(1500, lastBroadcast(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastBroadcast(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));

        // play on the paused track resumes it where it was
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1500, service.getPosition());

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the service reports no position, as -1.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", lastBroadcast(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void nextAndPreviousUnderEachRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            AudioService service = player(mode);
            // Starts on E, the last track, so next runs past the end. Under ALL_TRACKS it wraps to
            // A, and previous from A wraps back to E. Every other mode stays on E, and previous
            // then gives C.
            send(service, service.getPlayAction(), 2);
            send(service, service.getNextAction(), -1);
            // past the last track only ALL_TRACKS starts over
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? "A" : "E", service.getCurrentItem().title);
            send(service, service.getPreviousAction(), -1);
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? "E" : "C", service.getCurrentItem().title);
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void trackEndAdvancesPerRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            AudioService service = player(mode);
            send(service, service.getPlayAction(), 2);
            // Advances the main looper's clock 2010 ms, past the 2000 ms length, so E's completion
            // fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 10));
            // OFF stops after the last track, ONE_TRACK replays E, and any other mode wraps round
            // to A.
            if (mode == Playlist.RepeatMode.OFF) {
                assertTrue(service.isStopped());
            } else {
                assertTrue(mode.name(), service.isPlaying());
                assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? "E" : "A", service.getCurrentItem().title);
            }
        }
    }

    @Test
    public void downloadsRemoteTrackAndPlaysItFromCache() {
        // The player is built before the download; the AUTOPLAY assertions read this service's
        // state.
        AudioService service = player(Playlist.RepeatMode.OFF);
        AudioCacheService cache = cache();
        cacheAction(cache, "DOWNLOAD", remote);

        File file = new File(cache.getPath(remote));
        // The relative path resolves against the working directory, so the test expects to run
        // from the module root; equal lengths show the whole file arrived.
        assertEquals(new File("src/main/assets/audio/tone-c523.mp3").length(), file.length());
        assertTrue(cache.isCached(remote));
        // AUTOPLAY: the service plays the downloaded file
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Playback moved from the URL to the local file at the cache's path.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player).getDataSource());
    }

    @Test
    public void deletesDownloadedTrack() {
        AudioCacheService cache = cache();
        cacheAction(cache, "DOWNLOAD", remote);
        File file = new File(cache.getPath(remote));

        cacheAction(cache, "DELETE", remote);
        assertFalse(file.exists());
        assertFalse(cache.isCached(remote));
        // Deleting keeps the item known to the cache, back in READY state, and the DELETED
        // broadcast names the URI.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(remote).state);
        assertEquals(remote, lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void setsTrackAsRingtone() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("A", null, "tone-a440.mp3", AudioItem.TrackType.ASSET))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Handled synchronously on the test thread, so the ringtone is set when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The stored ringtone is read back in 8192-byte chunks and its total compared with the
        // asset's size; its row must then have IS_RINGTONE equal to 1.
        long copied = 0;
        InputStream in = app.getContentResolver().openInputStream(ringtone);
        for (int count; (count = in.read(new byte[8192])) != -1; ) {
            copied += count;
        }
        in.close();
        assertEquals(new File("src/main/assets/audio/tone-a440.mp3").length(), copied);
        Cursor entry = app.getContentResolver().query(ringtone, new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(1, entry.getInt(0));
        entry.close();
        assertNotNull(lastBroadcast(P + "SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void cacheStatesAndIndexSurviveRestart() {
        AudioCacheService cache = cache();
        cacheAction(cache, "DOWNLOAD", remote);
        List<String> states = new ArrayList<>();
        // One STATUS_CHANGE per step, in order; the list must hold exactly these three, with none
        // repeated.
        for (Intent intent : broadcasts(P + "AudioCache.broadcast.STATUS_CHANGE")) {
            states.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        // a second request finds the file
        cacheAction(cache, "DOWNLOAD", remote);
        // The repeat request does not download again: the state is READY and ALREADY_IN_CACHE is
        // broadcast.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(remote).state);
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));

        String path = cache.getPath(remote);
        // The services onDestroy starts are run here; afterwards the index file must exist in the
        // files directory.
        cache.onDestroy();
        runStartedServices();
        assertTrue(new File(app.getFilesDir(), "Audio179758_cache.dat").exists());
        // A new instance reading the same index file must know the URI and map it to the same
        // path.
        AudioCacheService restarted = cache();
        assertTrue(restarted.isCached(remote));
        assertEquals(path, restarted.getPath(remote));
    }

    @Test
    public void failedDownloadEndsInError() {
        AudioCacheService cache = cache();
        // Same server and folder, but a file name the server does not have.
        String missing = remote.replace("tone-c523", "missing");
        cacheAction(cache, "DOWNLOAD", missing);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        assertFalse(cache.isCached(missing));
        assertFalse(new File(cache.getPath(missing)).exists());
        // The ERROR broadcast's FILE extra reports the failure, which here must include the HTTP
        // status 404.
        assertTrue(lastBroadcast(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("404"));
    }
}
