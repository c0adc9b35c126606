package com.vellatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.ListView;

import com.vellatec.database.MusicDatabase;
import com.vellatec.fragment.CutterFragment;
import com.vellatec.fragment.ReceiverFragment;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.stubs.NetworkStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mp3.downloader.musicmobile.R;

/** App start, with the restore of the track XML backup. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a backup entry from the given id, title, path and type; every other constructor
	 * argument is the same for all four entries.
	 */
	private SoundCloudObj song(long id, String title, String path, String type) {
		return new SoundCloudObj(id, 10000, false, false, title, type, "", 0, "", path, "", 0, 1);
	}

	/**
	 * Fills the file with that many zero bytes, so only its length matters to the restore.
	 */
	private void writeFile(File f, int bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
	}

	@Test
	public void firstStartCreatesPlaylistsRestoresBackupAndShowsTabs() throws Exception {
		StorageHelper storage = new StorageHelper(context);
		MusicUtils utils = new MusicUtils();
		// a backup from an earlier install: a download and a trim still on storage, a download
		// whose file is gone and one whose file is (almost) empty
		utils.saveTrackXml(context, song(1, "Kept", "http://host/1", "SONG"));
		utils.saveTrackXml(context, song(2, "Cut", "/old/Cut.mp3", "TRIM"));
		utils.saveTrackXml(context, song(3, "Gone", "http://host/3", "SONG"));
		utils.saveTrackXml(context, song(4, "Empty", "http://host/4", "SONG"));
		// Kept gets 101 bytes and Empty gets 100, and the assertions keep only Kept, so a 100-byte
		// download counts as empty; Gone gets no file at all.
		writeFile(storage.getSongFile("http://host/1"), 101);
		writeFile(storage.getTrimFile("Cut"), 500);
		writeFile(storage.getSongFile("http://host/4"), 100);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		PlayerPrefs prefs = new PlayerPrefs(context);
		MusicDatabase db = new MusicDatabase(context);
		List<PlayListObj> playlists = db.getPlaylists();
		assertEquals(2, playlists.size());
		// The first playlist is the queue and the second is Favorites, and prefs hold their ids as
		// strings.
		assertEquals(String.valueOf(playlists.get(0).getId()), prefs.getString(prefs.recentIdKey));
		assertEquals(String.valueOf(playlists.get(1).getId()), prefs.getString(prefs.favoriteIdKey));
		List<SongsObj> songs = db.getSongs();
		assertEquals(1, songs.size());
		assertEquals("Kept", songs.get(0).getTitle());
		// The trim is restored into the trimmed-songs list, not among the songs.
		assertEquals("Cut", db.getTrimmedSongs().get(0).getTitle());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.songsplacepager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Trimmed", pager.getAdapter().getPageTitle(4));
		// The app opens on tab 0, the Search tab, where the Add playlist item stays hidden.
		assertEquals(0, pager.getCurrentItem());
		ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
		assertEquals("Scan media", drawer.getAdapter().getItem(5));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.receiver_fragment) instanceof ReceiverFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cutter_fragment) instanceof CutterFragment);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.action_search));
		assertFalse(menu.findItem(R.id.action_add_playlist).isVisible());

		// drawer items: a tab, then Settings opens the settings screen
		drawer.performItemClick(null, 3, 3);
		// Idling runs the pending main-looper work from the drawer click before the tab is
		// checked.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.songsplacepager)).getCurrentItem());
		drawer.performItemClick(null, 6, 6);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a later start neither adds playlists nor restores again; a rotation recreates the tabs
		Robolectric.buildActivity(MainActivity.class).setup().recreate();
		assertEquals(2, db.getPlaylists().size());
		assertEquals(1, db.getSongs().size());
	}

	@Test
	public void searchTextOpensTheSearchTabWithThatQuery() throws Exception {
		NetworkStandIn.start();
		Intent intent = new Intent(context, MainActivity.class).putExtra("searchTxt", "night");
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		// The search tab is shown at once, but its results come from background work, so the test
		// polls for them.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.songsplacepager)).getCurrentItem());
		TestSupport.waitFor(() -> {
			ListView results = (ListView) activity.findViewById(R.id.search_result_listView);
			// three tracks and the footer
			return results != null && results.getAdapter() != null && results.getAdapter().getCount() == 4;
		});
	}
}
