/*
 * Checks TimeFormatter's minute:second text. Also checks that PlaylistAdapter binds titles,
 * descriptions and the current-track marker, and passes taps and long presses to its two listeners
 * with the row index.
 */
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

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class SupportPartsTest {

	@Test
	public void timeIsFormattedAsMinutesAndSeconds() {
		// 5999 ms gives 0:05, so seconds are cut off, not rounded; 3661000 ms gives 61:01, so
		// minutes never roll into hours.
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
		// Slot 0 takes the tapped index and slot 1 the long-pressed one; a value of -1 shows a
		// listener that was never called.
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
		// The rows exist only once the RecyclerView is attached and laid out, which idling the
		// main looper completes.
		shadowOf(Looper.getMainLooper()).idle();

		View row = recycler.getChildAt(1);
		assertEquals("Two", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("second", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_current).getVisibility());
		// Rows other than the current index 1 hide the marker with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_current).getVisibility());
		row.performClick();
		row.performLongClick();
		assertArrayEquals(new int[] {1, 1}, seen);
		assertEquals("Two", adapter.getItem(1).title);
	}
}
