/*
 * Drives the Library tab through the ListScreens helpers. Songs are put in the database and on
 * disk before MainActivity starts, then rows are read, tapped and used through their row menu.
 * Results are checked in the database, the playlists, the started service intents and the song
 * files.
 */
package com.vellatec;

import static com.vellatec.ListScreens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.vellatec.fragment.LibraryFragment;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Library tab lists the downloaded songs, plays them and runs their row menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabTest {

	@Before
	public void provider() {
		// Registered before each test, ahead of any startMain that lists songs.
		TestSupport.FakeMediaStore.register();
	}

	@Test
	public void listsDownloadedSongsAndTapPlaysFromThatRow() throws Exception {
		// One song of each kind is stored, but only the two downloads are expected as rows, in
		// insertion order; the MediaStore song and the trim are left out.
		local("On The Phone", 1000, 1546300800000L);
		downloaded(501, "First Download", 2000);
		trimmed(601, "A Trim");
		downloaded(502, "Second Download", 2000);
		ListView list = list(tab(startMain().get(), LIBRARY, LibraryFragment.class));
		assertEquals(asList("First Download", "Second Download"), rows(list));

		// Tapping row 1 stores the whole list as the queue and starts the service with index 1,
		// the tapped row's place in that queue.
		tap(list, 1);

		assertEquals(asList("First Download", "Second Download"), playlist(queueId()));
		Intent play = nextService();
		assertEquals("playsong", play.getStringExtra("Key"));
		assertEquals(1, play.getIntExtra("index", -1));
	}

	@Test
	public void renameChangesTheTitleInTheDatabaseAndTheRowButABlankNameNothing() throws Exception {
		SoundCloudObj song = downloaded(501, "First Download", 2000);
		ListView list = list(tab(startMain().get(), LIBRARY, LibraryFragment.class));

		rowMenu(list, 0, "Rename");
		// The blank answer must change nothing, which is why a second rename follows; " Renamed "
		// is expected trimmed to "Renamed".
		answer("  ");
		rowMenu(list, 0, "Rename");
		answer(" Renamed ");

		assertEquals(asList("Renamed"), rows(list));
		assertEquals("Renamed", db().getSongs().get(0).getTitle());
		// the song's file is keyed by its stream URL, so playback still finds it
		StorageHelper storage = new StorageHelper(app());
		assertTrue(storage.getSongFile(song.getPath()).exists());

		// a move that would replace another file renames nothing
		assertTrue(storage.getSongFile("Renamed").createNewFile() && storage.getSongFile("Taken").createNewFile());
		rowMenu(list, 0, "Rename");
		answer("Taken");
		assertEquals("Renamed", db().getSongs().get(0).getTitle());
	}

	@Test
	public void rowMenuQueuesAndAddsToPlaylistsAndDeleteTakesTheSongFromThemAll() throws Exception {
		SoundCloudObj song = downloaded(501, "First Download", 2000);
		downloaded(502, "Second Download", 2000);
		// Resolved before the delete, so the file's absence can be checked afterwards.
		File file = new StorageHelper(app()).getSongFile(song.getPath());
		ListView list = list(tab(startMain().get(), LIBRARY, LibraryFragment.class));

		rowMenu(list, 0, "Add to queue");
		Intent queued = nextService();
		assertEquals("add_to_queue", queued.getStringExtra("Key"));
		assertEquals("First Download", ((SongsObj) queued.getParcelableExtra("songLink")).getTitle());
		rowMenu(list, 0, "Add to playlist");
		pickInDialog("Favorites");
		rowMenu(list, 0, "Add to playlist");
		// The neutral button asks for a new playlist name; the blank " " creates none, so only Gym
		// is added after Queue and Favorites.
		press(DialogInterface.BUTTON_NEUTRAL);
		answer(" ");
		rowMenu(list, 0, "Add to playlist");
		press(DialogInterface.BUTTON_NEUTRAL);
		answer("Gym");
		assertEquals(asList("Queue", "Favorites", "Gym"), playlists());
		assertEquals(asList("First Download"), playlist(queueId()));
		assertEquals(asList("First Download"), playlist(favouritesId()));
		assertEquals(asList("First Download"), playlist(playlistId("Gym")));

		// One Delete must clear the row, the database row, every playlist entry and the file, as
		// the checks below show.
		rowMenu(list, 0, "Delete");

		assertEquals(asList("Second Download"), rows(list));
		assertEquals(1, db().getSongs().size());
		assertTrue(playlist(queueId()).isEmpty());
		assertTrue(playlist(favouritesId()).isEmpty());
		assertTrue(playlist(playlistId("Gym")).isEmpty());
		assertFalse(file.exists());
	}
}
