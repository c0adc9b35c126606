/*
 * Checks the Songs tab with one MediaStore song and, in most tests, one downloaded song, which the
 * tab lists in that order. The @Before step registers the fake MediaStore for every test. Each
 * test starts MainActivity, then taps rows or picks row-menu items. It checks the result in the
 * queue and Favorites playlists, the started PlayerService intent, the cutter bar or storage.
 */
package com.vellatec;

import static com.vellatec.ListScreens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellatec.fragment.SongsFragment;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.PlayerService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mp3.downloader.musicmobile.R;

/** The Songs tab lists MediaStore songs then downloaded songs, plays them and runs their row menu. */
@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {

	@Before
	public void provider() {
		TestSupport.FakeMediaStore.register();
	}

	@Test
	public void tapPlaysTheTabsListFromThatRow() throws Exception {
		local("On The Phone", 1000, 1546300800000L);
		downloaded(501, "Downloaded Tune", 2000);
		MainActivity main = startMain().get();
		ListView list = list(tab(main, SONGS, SongsFragment.class));
		assertEquals(asList("On The Phone", "Downloaded Tune"), rows(list));

		// Tapping row 1 puts the whole tab list into the queue and plays from index 1, the tapped
		// row's place in that list.
		tap(list, 1);

		assertEquals(asList("On The Phone", "Downloaded Tune"), playlist(queueId()));
		Intent play = nextService();
		assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
		assertEquals("playsong", play.getStringExtra("Key"));
		assertEquals(1, play.getIntExtra("index", -1));
	}

	@Test
	public void rowMenuQueuesFavouritesAndHandsTheSongToTheCutter() throws Exception {
		local("On The Phone", 1000, 1546300800000L);
		downloaded(501, "Downloaded Tune", 2000);
		MainActivity main = startMain().get();
		ListView list = list(tab(main, SONGS, SongsFragment.class));

		rowMenu(list, 0, "Add to queue");
		// Add to queue sends the song to PlayerService and also writes it into the queue playlist.
		Intent queued = nextService();
		assertEquals("add_to_queue", queued.getStringExtra("Key"));
		assertEquals("On The Phone", ((SongsObj) queued.getParcelableExtra("songLink")).getTitle());
		assertEquals(asList("On The Phone"), playlist(queueId()));

		rowMenu(list, 1, "Favourite");
		assertEquals(asList("Downloaded Tune"), playlist(favouritesId()));

		// the cutter bar takes the song from the row's flag-14 broadcast
		rowMenu(list, 1, "Trim");
		View cutter = main.getSupportFragmentManager().findFragmentById(R.id.cutter_fragment).getView();
		assertEquals("Downloaded Tune", ((TextView) cutter.findViewById(R.id.songNametextView)).getText().toString());
	}

	@Test
	public void addToPlaylistOrCreateOneButABlankNameCreatesNothing() throws Exception {
		local("On The Phone", 1000, 1546300800000L);
		MainActivity main = startMain().get();
		ListView list = list(tab(main, SONGS, SongsFragment.class));

		rowMenu(list, 0, "Add to playlist");
		pickInDialog("Favorites");
		assertEquals(asList("On The Phone"), playlist(favouritesId()));

		rowMenu(list, 0, "Add to playlist");
		press(DialogInterface.BUTTON_NEUTRAL);
		// A blank name is refused, so the set of playlists is unchanged.
		answer("   ");
		assertEquals(asList("Queue", "Favorites"), playlists());

		rowMenu(list, 0, "Add to playlist");
		press(DialogInterface.BUTTON_NEUTRAL);
		// The name is stored trimmed, as "Road Trip", and the new playlist already holds the row's
		// song.
		answer(" Road Trip ");
		assertEquals(asList("Queue", "Favorites", "Road Trip"), playlists());
		assertEquals(asList("On The Phone"), playlist(playlistId("Road Trip")));
	}

	@Test
	public void deleteRemovesTheMediaStoreSongOrTheDownloadedSong() throws Exception {
		local("On The Phone", 1000, 1546300800000L);
		SoundCloudObj tune = downloaded(501, "Downloaded Tune", 2000);
		// Both file paths are taken before the start, so the test can later check that each file
		// is gone.
		File localFile = new File(new MediaStoreHelper().getSongs(app()).get(0).getPath());
		File tuneFile = new StorageHelper(app()).getSongFile(tune.getPath());
		MainActivity main = startMain().get();
		ListView list = list(tab(main, SONGS, SongsFragment.class));
		// Playing row 0 fills the queue first, so the test can see that the delete below also
		// drops the song from the queue.
		tap(list, 0);
		assertEquals(asList("On The Phone", "Downloaded Tune"), playlist(queueId()));

		// Deleting a MediaStore song removes its row, its file and its queue entry.
		rowMenu(list, 0, "Delete");
		assertTrue(new MediaStoreHelper().getSongs(app()).isEmpty());
		assertFalse(localFile.exists());
		assertEquals(asList("Downloaded Tune"), rows(list));
		assertEquals(asList("Downloaded Tune"), playlist(queueId()));

		// The downloaded song, now row 0, goes from both the database and storage.
		rowMenu(list, 0, "Delete");
		assertTrue(db().getSongs().isEmpty());
		assertFalse(tuneFile.exists());
		assertTrue(rows(list).isEmpty());
	}
}
