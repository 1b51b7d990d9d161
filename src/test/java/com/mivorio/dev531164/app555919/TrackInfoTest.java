/*
 * Runs the three info tasks against LocalAudioServer and checks what each hands to its listener,
 * and checks TrackMetadata.parse on status lines. A task's result reaches the listener only after
 * its background work ends and the main looper runs the delivery, which await waits for in that
 * order.
 */
package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private String server;
	private TrackMetadata received;
	/**
	 * Kept apart from received, so a null delivery can be told from no delivery at all.
	 */
	private boolean called;
	private final TrackInfoListener listener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			called = true;
			received = metadata;
		}
	};

	@Before
	public void startServer() throws Exception {
		server = "http://localhost:" + LocalAudioServer.start().getPort();
	}

	private TrackMetadata await(AsyncTask<?, ?, ?> task) throws Exception {
		// Waits up to 20 seconds for the background work, then idles the main looper so the result
		// is posted to the listener.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(called);
		return received;
	}

	private static void assertTags(TrackMetadata tags, String title) {
		assertEquals(title, tags.getSongTitle());
		assertEquals("Tone Generator", tags.artist);
		assertEquals("Bundled Tones", tags.album);
		assertEquals("2024", tags.year);
	}

	@Test
	public void liveStreamGivesItsStatusPage() throws Exception {
		TrackMetadata status = await(new MetadataFetchTask(listener).execute(server + "/live"));
		// These values come from the server's status page for its first audio file: status 1, the
		// bit rate of that file's first frame, the default cap of 32 listeners and the file's
		// title tag.
		assertEquals(1, status.status);
		assertEquals(16, status.bitrate);
		assertEquals(32, status.maxListeners);
		assertEquals("Tone A 440", status.getSongTitle());
	}

	@Test
	public void bundledTrackGivesItsTags() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone-c523.mp3");
		assertTags(await(new AssetInfoTask(listener).execute(fd)), "Tone C 523");
	}

	@Test
	public void remoteTrackGivesItsTags() throws Exception {
		assertTags(await(new StreamInfoTask(listener).execute(server + "/audio/tone-e659.mp3")), "Tone E 659");
	}

	@Test
	public void streamWithoutReadablePageReportsNothing() throws Exception {
		// An mp3 file is not a status page, so the listener is called with null.
		assertNull(await(new MetadataFetchTask(listener).execute(server + "/audio/tone-a440.mp3")));
	}

	@Test
	public void parsesOnlyAFullStatusLine() {
		// Commas after the sixth field stay part of the song title.
		TrackMetadata good = TrackMetadata.parse("<HTML><BODY>3,1,7,50,5,128,Artist - Song, Live</BODY></HTML>");
		assertEquals(3, good.currentListeners);
		assertEquals(1, good.status);
		assertEquals(7, good.peakListeners);
		assertEquals(50, good.maxListeners);
		assertEquals(5, good.uniqueListeners);
		assertEquals(128, good.bitrate);
		assertEquals("Artist - Song, Live", good.getSongTitle());
		// Four fields are too few.
		assertNull(TrackMetadata.parse("<html><body>3,1,7,50</body></html>"));
		// Seven fields but no body element, so this also gives null.
		assertNull(TrackMetadata.parse("<html>3,1,7,50,5,128,Song</html>"));
		assertNull(TrackMetadata.parse(null));
	}
}
