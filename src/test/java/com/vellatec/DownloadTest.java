package com.vellatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.vellatec.database.MusicDatabase;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.DownloadService;
import com.vellatec.service.PlayerService;
import com.vellatec.stubs.NetworkStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import mp3.downloader.musicmobile.R;

/** Downloading a track from a result row's menu, the download queue and failures. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void rowMenuDownloadStoresTheTrackAndTheLibraryPlaysIt() throws Exception {
		SearchScreen screen = SearchScreen.open();
		Application app = screen.activity.getApplication();
		screen.submit("waltz");
		screen.waitForRows(1);
		screen.rowMenu(0, "Download");

		// The row menu only starts the service intent; running it on a service built here lets
		// runUntil watch each notification as it changes.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		DownloadService service = service();
		service.onStartCommand(download, 0, 1);
		List<String> notes = runUntil(stopped(service));
		// At least one progress text of the form "Little Waltz: N%" was seen.
		assertTrue(notes.toString(), notes.stream().anyMatch(text -> text.matches("Little Waltz: \\d+%")));
		// After completion the download notification is removed and a toast takes its place.
		assertNull(shadowOf(notifications(app)).getNotification(405));
		assertEquals("Download complete\nLittle Waltz", ShadowToast.getTextOfLatestToast());

		File file = songFile(1020);
		assertArrayEquals(served(1020), Files.readAllBytes(file.toPath()));
		List<SongsObj> songs = new MusicDatabase(app).getSongs();
		assertEquals(1, songs.size());
		assertEquals(1020L, (long) songs.get(0).getId());
		assertEquals(1, songs.get(0).getDownloaded());
		assertTrue(new String(Files.readAllBytes(new StorageHelper(app).getXmlFile().toPath())).contains("<song_id>1020</song_id>"));

		// Page 2 is the library; clicking its row starts PlayerService, and playable registers the
		// file with the shadow player as 10 s long before that service runs.
		screen.pager.setCurrentItem(2);
		TestSupport.idle();
		ListView library = (ListView) screen.tab(2).getView().findViewById(R.id.search_result_listView);
		assertEquals("Little Waltz", ((SongsObj) library.getItemAtPosition(0)).getTitle());
		library.performItemClick(library.getChildAt(0), 0, 0);
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
		TestSupport.playable(app, Uri.fromFile(file), 10000);
		Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
		TestSupport.idle();
		// The player bar fragment showing the title shows the played song reached it.
		View bar = screen.activity.getSupportFragmentManager().findFragmentById(R.id.receiver_fragment).getView();
		assertEquals("Little Waltz", SearchScreen.text(bar, R.id.songNametextView));
	}

	@Test
	public void requestDuringADownloadWaitsForIt() throws Exception {
		NetworkStandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = service();
		service.onStartCommand(request(1020, "Little Waltz"), 0, 1);
		// the first download holds its wake lock from the moment it starts
		runUntil(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
		// Start id 2 arrives while the first download still holds its wake lock.
		service.onStartCommand(request(1018, "Copper Sky"), 0, 2);

		List<String> notes = runUntil(stopped(service));
		// The waiting request is announced on the running track's notification.
		assertTrue(notes.toString(), notes.contains("Little Waltz: Next Download pending please wait"));
		assertEquals(2, new MusicDatabase(app).getSongs().size());
		assertArrayEquals(served(1020), Files.readAllBytes(songFile(1020).toPath()));
		assertArrayEquals(served(1018), Files.readAllBytes(songFile(1018).toPath()));
	}

	@Test
	public void unknownTrackStartsNothingAndAnUnsavableFileFails() throws Exception {
		NetworkStandIn.start();
		// a folder where the song's file belongs: the download cannot write it
		assertTrue(songFile(1018).mkdirs());

		DownloadService service = service();
		// Both requests fail in order; runUntil lists each distinct notification text once, in the
		// order seen.
		service.onStartCommand(request(9999, "Nothing"), 0, 1);
		service.onStartCommand(request(1018, "Copper Sky"), 0, 2);
		assertEquals(List.of("Nothing: Failed", "Copper Sky: Failed"), runUntil(stopped(service)));
		assertTrue(new MusicDatabase(RuntimeEnvironment.getApplication()).getSongs().isEmpty());
		// The failed request leaves no file behind.
		assertFalse(songFile(9999).exists());
		// a request after the failures is not left waiting
		service.onStartCommand(request(1020, "Little Waltz"), 0, 3);
		runUntil(() -> new MusicDatabase(RuntimeEnvironment.getApplication()).getSongs().size() == 1);
	}

	@Test
	public void aReplyWithoutLengthAndAStickyRestartWork() throws Exception {
		NetworkStandIn.start();
		byte[] body = served(1020);
		// the file comes without a Content-Length, as a chunked reply
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				return !uri.getPath().endsWith("/mp3") ? null : new CacheResponse() {
					public Map<String, List<String>> getHeaders() {
						return Map.of();
					}

					public InputStream getBody() {
						return new ByteArrayInputStream(body);
					}
				};
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			DownloadService service = service();
			service.onStartCommand(request(1020, "Little Waltz"), 0, 1);
			// an indeterminate bar without a percentage
			assertEquals(List.of("Little Waltz: null"), runUntil(stopped(service)));
		} finally {
			ResponseCache.setDefault(null);
		}
		assertArrayEquals(body, Files.readAllBytes(songFile(1020).toPath()));
		// With no length header, the stored size must equal the bytes actually read.
		assertEquals(body.length, new MusicDatabase(RuntimeEnvironment.getApplication()).getSongs().get(0).getSize());

		DownloadService restarted = service();
		// A null intent is what a sticky restart with no pending work receives; the service has to
		// stop itself.
		restarted.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	/** What the result row puts in the service's intent: a track of the music API. */
	private static Intent request(long id, String title) throws Exception {
		// The track is built from JSON as a result row would build it; its stream_url is what
		// songFile maps to a file.
		SoundCloudObj track = new SoundCloudObj(new JSONObject().put("id", id).put("title", title)
				.put("stream_url", NetworkStandIn.BASE + "/tracks/" + id + "/stream"));
		return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("_id", track);
	}

	/**
	 * Runs the main looper one message at a time until the condition holds, and returns the
	 * download notification's "title: text" as it changed on the way.
	 */
	private static List<String> runUntil(Callable<Boolean> condition) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		NotificationManager manager = notifications(RuntimeEnvironment.getApplication());
		List<String> shown = new ArrayList<>();
		// 30 s of wall-clock time; when the looper is idle it sleeps 10 ms so work coming from
		// elsewhere can post new messages.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; notifications " + shown);
			}
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
			// Read after every step; the text is "title: text", so a missing content text shows as
			// "null", as the chunked-reply test expects.
			Notification note = shadowOf(manager).getNotification(405);
			String text = note == null ? null
					: note.extras.getString(Notification.EXTRA_TITLE) + ": " + note.extras.getString(Notification.EXTRA_TEXT);
			// Repeated updates with the same text are kept only once.
			if (text != null && !shown.contains(text)) {
				shown.add(text);
			}
		}
		return shown;
	}

	/**
	 * A created service. The tests call its onStartCommand themselves: the controller's would idle
	 * the looper, which can run a whole download before runUntil watches it.
	 */
	private static DownloadService service() {
		// Only create runs here, so no start command reaches the service until a test sends one.
		return Robolectric.buildService(DownloadService.class).create().get();
	}

	private static Callable<Boolean> stopped(DownloadService service) {
		// The service signals completion by stopping itself.
		return () -> shadowOf(service).isStoppedBySelf();
	}

	/** The track's file as the stand-in serves it. */
	private static byte[] served(long id) throws Exception {
		try (InputStream in = new URL(NetworkStandIn.BASE + "/tracks/" + id + "/mp3").openStream()) {
			return in.readAllBytes();
		}
	}

	/** Where a download of the track is saved: the file of its stream URL. */
	private static File songFile(long id) {
		return new StorageHelper(RuntimeEnvironment.getApplication()).getSongFile(NetworkStandIn.BASE + "/tracks/" + id + "/stream");
	}

	private static NotificationManager notifications(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

}
