/*
 * Exercises the popup menu of search-result rows through SearchScreen. The query "night" returns
 * three rows whose track ids, as the assertions show, are 1015, 1016 and 1017 in order. Each menu
 * action writes to a playlist in MusicDatabase. The Favorites and queue playlists are found
 * through ids that PlayerPrefs keeps as strings under favoriteIdKey and recentIdKey.
 */
package com.vellatec;

import static com.vellatec.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.vellatec.database.MusicDatabase;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.service.PlayerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu of a music result row (DownloadsAdapter). */
@RunWith(RobolectricTestRunner.class)
public class ResultMenuTest {

	@Test
	public void favouriteQueueAndPlaylistStoreTheTrack() throws Exception {
		SearchScreen screen = SearchScreen.open();
		screen.submit("night");
		screen.waitForRows(3);
		MusicDatabase database = new MusicDatabase(screen.activity);
		PlayerPrefs prefs = new PlayerPrefs(screen.activity);

		screen.rowMenu(0, "Favourite");
		assertEquals(List.of(1015L), ids(database.getPlaylistSongs(Long.parseLong(prefs.getString(prefs.favoriteIdKey)))));

		// Add to queue stores the track in the queue playlist and also starts PlayerService with
		// the track as its songLink extra.
		screen.rowMenu(1, "Add to queue");
		assertEquals(List.of(1016L), ids(database.getPlaylistSongs(Long.parseLong(prefs.getString(prefs.recentIdKey)))));
		Intent queued = shadowOf(screen.activity.getApplication()).getNextStartedService();
		assertEquals(PlayerService.class.getName(), queued.getComponent().getClassName());
		assertEquals("add_to_queue", queued.getStringExtra("Key"));
		assertEquals(1016L, (long) ((SongsObj) queued.getParcelableExtra("songLink")).getId());

		screen.rowMenu(2, "Add to playlist");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add to Playlist", shadowOf(dialog).getTitle());
		// Position 1 of the chooser is Favorites, and clicking it appends row 2's track after the
		// one favourited above.
		assertEquals("Favorites", String.valueOf(dialog.getListView().getItemAtPosition(1)));
		shadowOf(dialog).clickOnItem(1);
		idle();
		assertEquals(List.of(1015L, 1017L), ids(database.getPlaylistSongs(Long.parseLong(prefs.getString(prefs.favoriteIdKey)))));
	}

	@Test
	public void createPlaylistNeedsAName() throws Exception {
		SearchScreen screen = SearchScreen.open();
		screen.submit("night");
		screen.waitForRows(3);
		MusicDatabase database = new MusicDatabase(screen.activity);

		createPlaylist(screen, "   ");
		// A blank name creates nothing, so only the two playlists made at the first start remain.
		assertEquals(2, database.getPlaylists().size());

		createPlaylist(screen, "Evening");
		List<PlayListObj> playlists = database.getPlaylists();
		assertEquals(3, playlists.size());
		// The new playlist comes third and already holds row 1's track, 1016.
		assertEquals("Evening", playlists.get(2).getName());
		assertEquals(List.of(1016L), ids(database.getPlaylistSongs(playlists.get(2).getId())));
	}

	/** Row 1's "Add to playlist", then "Create" with that name, then "Ok". */
	private static void createPlaylist(SearchScreen screen, String name) {
		screen.rowMenu(1, "Add to playlist");
		// The chooser's neutral button opens the name dialog; idling lets that dialog show before
		// getLatestAlertDialog is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Create Playlist", shadowOf(create).getTitle());
		TestSupport.field(create).setText(name);
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Keeps the songs' order, so the assertions check order as well as membership.
	 */
	private static List<Long> ids(List<SongsObj> songs) {
		List<Long> ids = new ArrayList<>();
		for (SongsObj song : songs) {
			ids.add(song.getId());
		}
		return ids;
	}
}
