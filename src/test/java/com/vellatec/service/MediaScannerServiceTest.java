/*
 * Puts files on shadow external storage, picks the drawer's scan item in MainActivity, then runs
 * the MediaScannerService it started, with Scanner standing in for MediaScannerConnection. Scanner
 * keeps the path list and callback the service passes in. The test plays the system's part by
 * calling onScanCompleted for each path. It checks which paths were asked for, the progress
 * notification with id 406, and that the wake lock is released at the end.
 */
package com.vellatec.service;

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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.vellatec.MainActivity;
import com.vellatec.TestSupport;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import mp3.downloader.musicmobile.R;

/** Drawer "Scan media" scans every file outside .nomedia folders, with a progress notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerServiceTest.Scanner.class)
public class MediaScannerServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The system's media scanner: keeps the request; the test answers it file by file. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		/**
		 * These fields are static because the shadowed method is static. Tests set listener to
		 * null before a scan and poll until it is set again, which shows the service made its scan
		 * call.
		 */
		static List<String> paths;
		static MediaScannerConnection.OnScanCompletedListener listener;

		@Implementation
		protected static void scanFile(Context context, String[] files, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			// Only the latest call is kept; a second scanFile call replaces both fields.
			paths = Arrays.asList(files);
			listener = callback;
		}
	}

	@Test
	public void scanMediaScansEveryFileOutsideNomediaFoldersWithProgress() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File song = create(new File(root, "Music/a.mp3"));
		File nested = create(new File(root, "Music/More/b.ogg"));
		// The .nomedia file marks Hidden as excluded. c.mp3 must be left out, while b.ogg, nested
		// two folders down in Music, must be included.
		create(new File(root, "Hidden/.nomedia"));
		File hidden = create(new File(root, "Hidden/c.mp3"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, 5, 5);
		// Drawer item 5 only starts the service. The intent is taken from the started-service
		// queue and run by hand.
		Intent scan = shadowOf(app).getNextStartedService();
		assertEquals(MediaScannerService.class.getName(), scan.getComponent().getClassName());
		Scanner.listener = null;
		// waitFor polls until the service has handed its request to Scanner.
		ServiceController<MediaScannerService> service = Robolectric.buildService(MediaScannerService.class, scan).create().startCommand(0, 1);
		TestSupport.waitFor(() -> Scanner.listener != null);

		// Paths are compared by canonical path. containsAll leaves room for other files under the
		// storage root.
		assertTrue(Scanner.paths.containsAll(Arrays.asList(song.getCanonicalPath(), nested.getCanonicalPath())));
		assertFalse(Scanner.paths.contains(hidden.getCanonicalPath()));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Progress is the whole percent of files done, rounded down. For example, with 2 paths one
		// completion gives 100 / 2 = 50 and the text "50%".
		int total = Scanner.paths.size();
		Scanner.listener.onScanCompleted(Scanner.paths.get(0), Uri.EMPTY);
		Notification progress = shadowOf(notifications).getNotification(406);
		assertEquals(100 / total, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals((100 / total) + "%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After the last completion the notification is expected to be cancelled.
		for (String path : Scanner.paths.subList(1, total)) {
			Scanner.listener.onScanCompleted(path, Uri.EMPTY);
		}
		assertNull(shadowOf(notifications).getNotification(406));

		// a second scan by the same service counts afresh and ends the same way
		Scanner.listener = null;
		// The same service instance gets startId 2. The count must restart: all completions again
		// end with no notification and a released wake lock.
		service.startCommand(0, 2);
		TestSupport.waitFor(() -> Scanner.listener != null);
		for (String path : Scanner.paths) {
			Scanner.listener.onScanCompleted(path, Uri.EMPTY);
		}
		assertNull(shadowOf(notifications).getNotification(406));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void scanOfEmptyStorageReleasesTheWakeLock() throws Exception {
		// With nothing on storage the shadow still gets a call, with an empty list. The wake lock
		// must be released even though no completion will arrive.
		Scanner.listener = null;
		Robolectric.buildService(MediaScannerService.class).create().startCommand(0, 1);
		TestSupport.waitFor(() -> Scanner.listener != null);
		assertTrue(Scanner.paths.isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private static File create(File file) throws Exception {
		// Parent folders are made first, since Music/More and Hidden do not exist on fresh
		// storage.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}
}
