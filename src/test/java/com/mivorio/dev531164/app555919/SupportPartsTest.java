package com.mivorio.dev531164.app555919;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class SupportPartsTest {

	private static String base() throws Exception {
		return "http://localhost:" + LocalAudioServer.start().getPort();
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void serverAnswersARangeWithThatPartOfTheFile() throws Exception {
		byte[] file = Files.readAllBytes(new File("src/main/assets/audio/tone-a440.mp3").toPath());
		HttpURLConnection c = (HttpURLConnection) new URL(base() + "/audio/tone-a440.mp3").openConnection();
		c.setRequestProperty("Range", "bytes=100-199");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 100-199/" + file.length, c.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(file, 100, 200), read(c.getInputStream()));

		c = (HttpURLConnection) new URL(base() + "/audio/tone-a440.mp3").openConnection();
		c.setRequestProperty("Range", "bytes=" + file.length + "-");
		assertEquals(416, c.getResponseCode());
	}

	@Test
	public void statusPageCountsLiveListenersAndNamesTheSong() throws Exception {
		HttpURLConnection live = (HttpURLConnection) new URL(base() + "/live").openConnection();
		live.getInputStream().read();
		String page = new String(read(new URL(base() + "/live/7.html").openStream()), "ISO-8859-1");
		// current, status, peak, max, unique, bit rate (kbit/s), song title (the file's ID3 title)
		assertEquals("<html><body>1,1,1,32,1,16,Tone A 440</body></html>", page);
		live.disconnect();
	}

	@Test
	public void timeIsFormattedAsMinutesAndSeconds() {
		assertEquals("0:05", TimeFormatter.format(5999));
		assertEquals("1:15", TimeFormatter.format(75000));
		assertEquals("61:01", TimeFormatter.format(3661000));
	}

	@Test
	public void adapterShowsTheRowsAndHandsOnTapsAndLongPresses() {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist("p", "P", Arrays.asList(
				new AudioItem("One", "first", "tone-a440.mp3", AudioItem.TrackType.ASSET),
				new AudioItem("Two", "second", "tone-c523.mp3", AudioItem.TrackType.ASSET)));
		playlist.setCurrentIndex(1);
		final int[] seen = {-1, -1};
		PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
				seen[1] = index;
			}
		}, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int index) {
				seen[0] = index;
			}
		}, playlist, R.layout.audio_list_row_audio179758);
		RecyclerView recycler = new RecyclerView(context);
		recycler.setLayoutManager(new LinearLayoutManager(context));
		recycler.setAdapter(adapter);
		context.setContentView(recycler);
		shadowOf(Looper.getMainLooper()).idle();

		View row = recycler.getChildAt(1);
		assertEquals("Two", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("second", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_current).getVisibility());
		assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_current).getVisibility());
		row.performClick();
		row.performLongClick();
		assertArrayEquals(new int[] {1, 1}, seen);
		assertEquals("Two", adapter.getItem(1).title);
	}
}
