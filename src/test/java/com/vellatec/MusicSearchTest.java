/*
 * Drives the Search tab through SearchScreen. It submits queries, waits for rows from
 * NetworkStandIn and loads more pages by scrolling. It checks the no-match, offline and
 * failed-request paths. It checks the queue and PlayerService intent a tapped result produces,
 * then runs that service to check the bottom bar and the progress broadcast.
 */
package com.vellatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.vellatec.database.MusicDatabase;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.PlayerService;
import com.vellatec.stubs.NetworkStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mp3.downloader.musicmobile.R;

/** Music search in the Search tab, and streaming a tapped result. */
@RunWith(RobolectricTestRunner.class)
public class MusicSearchTest {

	@Test
	public void searchLoadsPagesUntilNoMore() throws Exception {
		SearchScreen screen = SearchScreen.open();
		screen.submit("river");
		// The first page holds 10 rows. waitForRows(11) waits for any growth after the scroll, and
		// 14 rows means the second page held 4. A third scroll adds none and turns noMore on.
		screen.waitForRows(10);
		assertEquals(10, screen.rows());
		assertEquals("River Lights", title(screen, 0));
		assertFalse(screen.noMore());

		screen.scrollToEnd();
		screen.waitForRows(11);
		assertEquals(14, screen.rows());
		assertEquals("Paper Boats", title(screen, 10));

		screen.scrollToEnd();
		TestSupport.waitFor(screen::noMore);
		assertEquals(14, screen.rows());
	}

	@Test
	public void noMatchShowsNoMoreAndOfflineSearchesAsk() throws Exception {
		SearchScreen screen = SearchScreen.open();
		screen.submit("zzz");
		// A query with no results shows noMore with an empty list rather than waiting forever.
		TestSupport.waitFor(screen::noMore);
		assertEquals(0, screen.rows());

		screen.submit("night");
		screen.waitForRows(3);
		// Every network is marked disconnected, so the tap and search that follow take the offline
		// paths.
		ConnectivityManager network = screen.activity.getSystemService(ConnectivityManager.class);
		for (NetworkInfo info : network.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		// Offline, a tap must show the errorinterent toast and start no service.
		screen.tap(0);
		assertEquals(screen.activity.getString(R.string.errorinterent), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.activity.getApplication()).getNextStartedService());

		// Offline, the nointernet dialog appears and the three rows from "night" stay.
		screen.submit("river");
		assertEquals(screen.activity.getString(R.string.nointernet),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(3, screen.rows());
		screen.filter(1);
		assertEquals(0, screen.rows()); // the list follows the spinner offline too
	}

	@Test
	public void aFailedRequestEndsTheWaitWithAToast() throws Exception {
		SearchScreen screen = SearchScreen.open();
		// Stopping NetworkStandIn makes the request fail; the finally block starts it again
		// whatever happens.
		NetworkStandIn.stop();
		try {
			screen.submit("river");
			// The wait ends when the waitingresult view is GONE, whether results came or not.
			TestSupport.waitFor(() -> screen.root.findViewById(R.id.waitingresult).getVisibility() == View.GONE);
			assertEquals(screen.activity.getString(R.string.errorinterent), ShadowToast.getTextOfLatestToast());
		} finally {
			NetworkStandIn.start();
		}
	}

	@Test
	public void tappedResultStreamsWithTheSeekBarLocked() throws Exception {
		SearchScreen screen = SearchScreen.open();
		screen.submit("night");
		screen.waitForRows(3);
		screen.tap(1);

		Application app = screen.activity.getApplication();
		PlayerPrefs prefs = new PlayerPrefs(app);
		// The queue is the playlist whose id is stored under recentIdKey. All three results are
		// expected in list order with downloaded flag 2, not the 1 that downloaded songs carry.
		List<SongsObj> queue = new MusicDatabase(app).getPlaylistSongs(Long.parseLong(prefs.getString(prefs.recentIdKey)));
		assertEquals(3, queue.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(title(screen, i), queue.get(i).getTitle());
			assertEquals(2, queue.get(i).getDownloaded());
		}
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
		assertEquals("playsong", play.getStringExtra("Key"));
		assertEquals(1, play.getIntExtra("index", -1));
		// isProgressable false is the locked seek bar the test name refers to.
		assertFalse(play.getBooleanExtra("isProgressable", true));

		SongsObj track = queue.get(1);
		// playable is registered for the stream URL with these query parameters appended, 23000 ms
		// long, so the service's player can prepare exactly that URI.
		TestSupport.playable(app, Uri.parse(track.getPath() + "?client_id=local-client-id&app_version=1"), 23000);
		// The service is run with the captured intent; a second of main-looper time lets it
		// prepare and broadcast progress.
		Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View bar = screen.activity.getSupportFragmentManager().findFragmentById(R.id.receiver_fragment).getView();
		assertEquals("City at Night", SearchScreen.text(bar, R.id.songNametextView));
		// The loop keeps the last broadcast that carries a song, i.e. the newest progress update.
		Intent progress = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.hasExtra("musicmusiccutter_current_song_object")) {
				progress = sent;
			}
		}
		assertEquals(track.getId(), ((SongsObj) progress.getParcelableExtra("musicmusiccutter_current_song_object")).getId());
		assertFalse(progress.getBooleanExtra("musicmusiccutter_seekbar_progress_changeable", true));
	}

	/**
	 * Reads the adapter's item, so rows off screen work too.
	 */
	private static String title(SearchScreen screen, int row) {
		return ((SoundCloudObj) screen.list.getItemAtPosition(row)).getTitle();
	}
}
