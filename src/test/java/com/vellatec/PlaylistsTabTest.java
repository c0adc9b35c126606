/*
 * Drives the Playlists tab of a started MainActivity under Robolectric. The @Before step builds a
 * playlist "Road" before the activity starts: a MediaStore song at position 0 and a downloaded
 * song at position 1. It keeps the playlist's id and the downloaded song in fields that both tests
 * check afterwards. One test adds playlists from the action bar and opens Road in a ListActivity.
 * The other runs each row-menu action on Road.
 */
package com.vellatec;

import static com.vellatec.ListScreens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.vellatec.fragment.PlaylistsFragment;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SoundCloudObj;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mp3.downloader.musicmobile.R;

/** The Playlists tab lists, creates, opens, plays, queues, renames and deletes playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTabTest {
	private SoundCloudObj tune;
	private long road;

	/** A playlist "Road" made before the first start: a MediaStore song, then a downloaded one. */
	@Before
	public void roadPlaylist() throws Exception {
		// The fake provider has to be in place before the MediaStore song is added or any list is
		// read.
		TestSupport.FakeMediaStore.register();
		long phone = local("On The Phone", 1000, 1546300800000L);
		tune = downloaded(501, "Downloaded Tune", 2000);
		road = db().insertPlaylist("Road");
		db().addPlaylistMember(phone, road, 0);
		db().addPlaylistMember(tune.getId(), road, 1);
	}

	@Test
	public void addPlaylistFromTheActionBarAndTapOpensItsSongsWhereDeleteOnlyDetaches() throws Exception {
		MainActivity main = startMain().get();
		ListView list = list(tab(main, PLAYLISTS, PlaylistsFragment.class));
		// Road was inserted before the first start, so it lists ahead of the Queue and Favorites
		// that the start adds.
		assertEquals(asList("Road", "Queue", "Favorites"), rows(list));

		// A blank name adds nothing: only Mix appears below.
		addPlaylist(main, "  ");
		addPlaylist(main, "Mix");
		// Runs main-looper work posted with a delay of up to 100 ms before the list is read again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(asList("Road", "Queue", "Favorites", "Mix"), rows(list));
		assertEquals(asList("Road", "Queue", "Favorites", "Mix"), playlists());

		tap(list, 0);
		// Robolectric records the started activity instead of launching it, so the test builds
		// ListActivity from the captured intent.
		Intent open = shadowOf(app()).getNextStartedActivity();
		ListActivity songs = Robolectric.buildActivity(ListActivity.class, open).setup().get();
		assertEquals("Road", songs.getSupportActionBar().getTitle());
		ListView songList = list(songs.getSupportFragmentManager().findFragmentById(R.id.container));
		assertEquals(asList("On The Phone", "Downloaded Tune"), rows(songList));

		rowMenu(songList, 0, "Delete");
		// Row 0 again, because after the first delete the second song has moved up to row 0.
		rowMenu(songList, 0, "Delete");

		assertTrue(rows(songList).isEmpty());
		assertTrue(playlist(road).isEmpty());
		// Deleting inside a playlist only detaches the song: the MediaStore song, the downloaded
		// record and its file are still there.
		assertEquals(1, new MediaStoreHelper().getSongs(app()).size());
		assertEquals(1, db().getSongs().size());
		assertTrue(new StorageHelper(app()).getSongFile(tune.getPath()).exists());
	}

	/** The action bar's "Add playlist", answered with that name. */
	private static void addPlaylist(MainActivity main, String name) {
		Menu menu = shadowOf(main).getOptionsMenu();
		assertTrue(menu.findItem(R.id.action_add_playlist).isVisible());
		menu.performIdentifierAction(R.id.action_add_playlist, 0);
		answer(name);
	}

	@Test
	public void rowMenuPlaysQueuesRenamesAndDeletesAPlaylist() throws Exception {
		ListView list = list(tab(startMain().get(), PLAYLISTS, PlaylistsFragment.class));

		rowMenu(list, 0, "Play");
		assertEquals(asList("On The Phone", "Downloaded Tune"), playlist(queueId()));
		Intent play = nextService();
		assertEquals("playsong", play.getStringExtra("Key"));
		assertEquals(0, play.getIntExtra("index", -1));

		rowMenu(list, 0, "Add to queue");
		// Add to queue appends after the songs that Play put there, so each song now appears
		// twice.
		assertEquals(asList("On The Phone", "Downloaded Tune", "On The Phone", "Downloaded Tune"), playlist(queueId()));

		rowMenu(list, 0, "Rename");
		// A blank answer leaves the name as it was, so the menu is opened again for a real name.
		answer(" ");
		rowMenu(list, 0, "Rename");
		answer("Trip");
		assertEquals(asList("Trip", "Queue", "Favorites"), rows(list));
		assertEquals(asList("Trip", "Queue", "Favorites"), playlists());

		rowMenu(list, 0, "Delete");
		assertEquals(asList("Queue", "Favorites"), rows(list));
		assertEquals(asList("Queue", "Favorites"), playlists());
		assertTrue(playlist(road).isEmpty());
		// Deleting Road does not touch the queue's entries, even though they came from Road.
		assertEquals(asList("On The Phone", "Downloaded Tune", "On The Phone", "Downloaded Tune"), playlist(queueId()));
	}
}
