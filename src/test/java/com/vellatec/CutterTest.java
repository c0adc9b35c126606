package com.vellatec;

import static com.vellatec.TestSupport.idle;
import static com.vellatec.TestSupport.idleFor;
import static com.vellatec.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellatec.audio.AudioEditor;
import com.vellatec.database.MusicDatabase;
import com.vellatec.fragment.LibraryFragment2;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.parser.SongXmlHandler;
import com.vellatec.view.RangeSeekBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import mp3.downloader.musicmobile.R;

/** Jobs 14 (cut in the player) and 15 (cutter bar), and the AudioEditor they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CutterTest {
	// MPEG-1 layer III, 128 kbps, 44.1 kHz: 417 bytes and 1152 samples a frame
	private static final byte[] HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 };
	private static final int FRAME = 417;
	private static final String SERVICE = "musicmusiccutter_action_for_my_player_service";

	private Application app;
	private StorageHelper storage;
	private ActivityController<MainActivity> started;
	private MainActivity main;

	@Before
	public void firstStart() {
		app = RuntimeEnvironment.getApplication();
		storage = new StorageHelper(app);
		started = Robolectric.buildActivity(MainActivity.class).setup();
		main = started.get();
	}

	@Test
	public void cutInPlayer() throws Exception {
		String url = "http://localhost:8917/tracks/101/stream";
		File file = writeMp3(storage.getSongFile(url), 20);
		TestSupport.playable(app, Uri.fromFile(file), 20000);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		View root = player.getWindow().getDecorView();
		nowPlaying(new SoundCloudObj(101, 20000, false, false, "Song", "SONG", "", 0, "", url, "", 0, 1));

		player.findViewById(R.id.content_cutter_imageView).performClick();
		assertEquals(1, serviceFlags(7));
		awaitLoad("Loading...");
		assertEquals(View.VISIBLE, player.findViewById(R.id.cutter_view).getVisibility());

		RangeSeekBar<?> bar = (RangeSeekBar<?>) player.findViewById(R.id.progress_rangeseekBar);
		drag(bar, 0, 25);
		drag(bar, 100, 75);
		assertEquals("00:05", text(root, R.id.cuttertimeElapsed));
		assertEquals("00:15", text(root, R.id.cuttertimeEnd));
		assertEquals("00:05", text(root, R.id.starteditText));
		assertEquals("00:15", text(root, R.id.endeditText));

		// from the start thumb (5 s) the preview stops once it passes the end thumb (15 s)
		View play = player.findViewById(R.id.cutterplaytogglebutton);
		play.performClick();
		assertPreviewStopsAfter(play, 10);

		player.findViewById(R.id.ic_check).performClick();
		name("Chorus", true);
		// 5 s .. 15 s are frames 191 .. 574
		assertTrimSaved("Chorus", 383, 10000);
		assertPlayerMode(root);
		assertEquals(2, serviceFlags(7));

		ListView trimmed = openTrimmedTab();
		assertEquals(1, trimmed.getAdapter().getCount());
		View row = trimmed.getAdapter().getView(0, null, trimmed);
		assertEquals("Chorus", ((TextView) row.findViewById(R.id.songs_name_textView)).getText().toString());
		assertEquals("00:10", ((TextView) row.findViewById(R.id.media_length_textview)).getText().toString());
	}

	@Test
	public void cutterBar() throws Exception {
		String url = "http://localhost:8917/tracks/201/stream";
		File file = writeMp3(storage.getSongFile(url), 20);
		TestSupport.playable(app, Uri.fromFile(file), 20000);
		PlayerPrefs prefs = new PlayerPrefs(app);
		prefs.setBoolean(prefs.statusKey, true);

		trim(new SoundCloudObj(201, 20000, false, false, "Bar song", "SONG", "", 0, "", url, "", 0, 1));
		View cutter = main.findViewById(R.id.cutter_fragment);
		assertEquals(View.VISIBLE, cutter.getVisibility());
		assertEquals("Bar song", text(cutter, R.id.songNametextView));
		assertEquals("00:20", text(cutter, R.id.timeEnd));
		// the service's playback is paused 200 ms later, and the player bar kept hidden meanwhile
		assertEquals(0, serviceFlags(7));
		idleFor(200);
		assertEquals(1, serviceFlags(7));
		assertFalse(prefs.getBoolean(prefs.openCloseKey, true));
		awaitLoad("Loading...");

		RangeSeekBar<?> bar = (RangeSeekBar<?>) cutter.findViewById(R.id.progressBar1);
		drag(bar, 0, 25);
		drag(bar, 100, 75);
		assertEquals("00:05", text(cutter, R.id.timeElapsed));
		assertEquals("00:15", text(cutter, R.id.timeEnd));
		View play = cutter.findViewById(R.id.playpauseimageView);
		play.performClick();
		assertPreviewStopsAfter(play, 10);
		// leaving and coming back gives a new player, which the next play prepares
		started.pause().resume();
		play.performClick();
		assertPreviewStopsAfter(play, 10);

		cutter.findViewById(R.id.save_icon_imageView).performClick();
		name("Bar cut", true);
		assertTrimSaved("Bar cut", 383, 10000);
		// saving closes the bar (flag 13), which resumes the service's playback
		assertEquals(View.GONE, cutter.getVisibility());
		idleFor(200);
		assertEquals(2, serviceFlags(7));
		assertTrue(prefs.getBoolean(prefs.openCloseKey, false));

		// a rotation with the naming dialog open recreates the screen without that dialog
		trim(new SoundCloudObj(201, 20000, false, false, "Bar song", "SONG", "", 0, "", url, "", 0, 1));
		awaitLoad("Loading...");
		cutter.findViewById(R.id.save_icon_imageView).performClick();
		idle();
		started.recreate();
	}

	@Test
	public void playerCutterSourcesAndWaysOut() throws Exception {
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		View root = player.getWindow().getDecorView();
		// before the service names a song the cutter does not open
		root.findViewById(R.id.content_cutter_imageView).performClick();
		assertPlayerMode(root);

		// a trimmed song is read from the trim file of its title; close and Cancel leave cutter mode
		File intro = writeMp3(storage.getTrimFile("Intro"), 10);
		TestSupport.playable(app, Uri.fromFile(intro), 10000);
		nowPlaying(new SoundCloudObj(102, 10000, false, false, "Intro", "TRIM", "", 0, "", intro.getAbsolutePath(), "", 0, 1));
		root.findViewById(R.id.content_cutter_imageView).performClick();
		awaitLoad("Loading...");
		View play = root.findViewById(R.id.cutterplaytogglebutton);
		play.performClick();
		idleFor(500);
		root.findViewById(R.id.ic_close).performClick();
		assertPlayerMode(root);
		root.findViewById(R.id.content_cutter_imageView).performClick();
		awaitLoad("Loading...");
		root.findViewById(R.id.ic_check).performClick();
		name("Intro cut", false);
		assertPlayerMode(root);
		assertEquals(4, serviceFlags(7));
		assertFalse(storage.getTrimFile("Intro cut").exists());

		// a MediaStore song is read from its own path and previewed through that path
		nowPlaying(localSong());
		root.findViewById(R.id.content_cutter_imageView).performClick();
		awaitLoad("Loading...");
		drag((RangeSeekBar<?>) root.findViewById(R.id.progress_rangeseekBar), 100, 50);
		play.performClick();
		assertPreviewStopsAfter(play, 10);
		root.findViewById(R.id.ic_check).performClick();
		name("Local half", true);
		assertTrimSaved("Local half", 383, 10000);
		assertPlayerMode(root);
		// an empty range writes no frame: the error shows and nothing is stored
		root.findViewById(R.id.content_cutter_imageView).performClick();
		awaitLoad("Loading...");
		drag((RangeSeekBar<?>) root.findViewById(R.id.progress_rangeseekBar), 100, 0);
		root.findViewById(R.id.ic_check).performClick();
		name("Empty", true);
		assertNotSaved("Empty");
		assertPlayerMode(root);

		// a downloaded song whose file is gone: the load error toast, back to player mode
		nowPlaying(new SoundCloudObj(103, 20000, false, false, "Gone", "SONG", "", 0, "", "http://localhost:8917/tracks/103/stream", "", 0, 1));
		root.findViewById(R.id.content_cutter_imageView).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(storage.getSongFile("http://localhost:8917/tracks/103/stream").getName()));
		assertPlayerMode(root);
	}

	@Test
	public void cutterBarRules() throws Exception {
		// a playlist opens ListActivity over MainActivity, whose cutter bar then stops listening
		started.pause().stop();
		View cutter = Robolectric.buildActivity(ListActivity.class).setup().get().findViewById(R.id.cutter_fragment);
		PlayerPrefs prefs = new PlayerPrefs(app);
		prefs.setBoolean(prefs.statusKey, true);
		SongsObj local = localSong();

		// a MediaStore song previews through its path; Cancel in the naming dialog closes the bar
		// and resumes the service's playback
		trim(local);
		idleFor(200);
		assertEquals(1, serviceFlags(7));
		awaitLoad("Loading...");
		View play = cutter.findViewById(R.id.playpauseimageView);
		play.performClick();
		idleFor(500);
		cutter.findViewById(R.id.save_icon_imageView).performClick();
		name("Never", false);
		assertEquals(View.GONE, cutter.getVisibility());
		idleFor(200);
		assertEquals(2, serviceFlags(7));
		assertTrue(prefs.getBoolean(prefs.openCloseKey, false));
		assertFalse(storage.getTrimFile("Never").exists());

		// with the service stopped the bar neither pauses nor resumes it
		prefs.setBoolean(prefs.statusKey, false);
		trim(local);
		awaitLoad("Loading...");
		cutter.findViewById(R.id.cancel_icon_imageView).performClick();
		idleFor(500);
		assertEquals(View.GONE, cutter.getVisibility());
		assertEquals(2, serviceFlags(7));

		// an empty range writes no frame: the error shows, nothing is stored, the bar closes
		trim(local);
		awaitLoad("Loading...");
		drag((RangeSeekBar<?>) cutter.findViewById(R.id.progressBar1), 100, 0);
		cutter.findViewById(R.id.save_icon_imageView).performClick();
		name("Empty", true);
		assertNotSaved("Empty");
		assertEquals(View.GONE, cutter.getVisibility());

		// a song whose file is gone: the loading dialog and the bar close
		trim(new SoundCloudObj(203, 20000, false, false, "Gone", "SONG", "", 0, "", "http://localhost:8917/tracks/203/stream", "", 0, 1));
		awaitLoad("Loading...");
		assertEquals(View.GONE, cutter.getVisibility());
	}

	/** A file the editor reads but the player cannot: play leaves the preview idle, no screen fails. */
	@Test
	public void previewOfAFileThePlayerCannotRead() throws Exception {
		String url = "http://localhost:8917/tracks/104/stream";
		File file = writeMp3(storage.getSongFile(url), 10);
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(file)), new IOException("unreadable"));
		SoundCloudObj song = new SoundCloudObj(104, 10000, false, false, "Odd", "SONG", "", 0, "", url, "", 0, 1);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		nowPlaying(song);
		player.findViewById(R.id.content_cutter_imageView).performClick();
		awaitLoad("Loading...");
		player.findViewById(R.id.cutterplaytogglebutton).performClick();
		trim(song);
		awaitLoad("Loading...");
		main.findViewById(R.id.playpauseimageView).performClick();
		idle();
	}

	@Test
	public void audioEditorRules() throws Exception {
		File dir = app.getCacheDir();
		File out = new File(dir, "out.mp3");
		// an ID3v2 tag is skipped, even when what it holds looks like frames
		byte[] tagged = frames(3);
		byte[] id3 = { 'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (tagged.length >> 7), (byte) (tagged.length & 127) };
		AudioEditor editor = AudioEditor.open(write(new File(dir, "tagged.mp3"), id3, tagged, frames(10)).getPath(), null);
		editor.cut(out, 0, 100);
		assertEquals(10 * FRAME, out.length());
		// a stray header in garbage is not taken for a frame; the scan finds the frames after it
		byte[] garbage = new byte[50];
		Arrays.fill(garbage, (byte) 0x11);
		System.arraycopy(HEADER, 0, garbage, 10, HEADER.length);
		AudioEditor.open(write(new File(dir, "garbled.mp3"), frames(4), garbage, frames(6)).getPath(), null).cut(out, 0, 100);
		assertArrayEquals(frames(10), Files.readAllBytes(out.toPath()));
		// cut clamps to the frames there are
		editor.cut(out, -5, 8);
		assertEquals(3 * FRAME, out.length());
		editor.cut(out, 8, 100);
		assertEquals(2 * FRAME, out.length());
		editor.cut(out, 20, 5);
		assertEquals(0, out.length());
		// a listener answering false stops the scan
		assertNull(AudioEditor.open(new File(dir, "tagged.mp3").getPath(), fraction -> false));
		try {
			AudioEditor.open(write(new File(dir, "silence.mp3"), new byte[5000]).getPath(), null);
			fail("no frames");
		} catch (IOException e) {
			assertFalse(e instanceof FileNotFoundException);
		}
		try {
			AudioEditor.open(new File(dir, "missing.mp3").getPath(), null);
			fail("missing file");
		} catch (FileNotFoundException expected) {
		}
	}

	// ---------------------------------------------------------------------------------------------

	/** A row's "trim": hands the song to the cutter bar. */
	private void trim(SongsObj song) {
		Intent intent = new Intent("musicmusiccutter_action_for_cutter");
		intent.putExtra("musicmusiccutter_my_cutter_service_flag", 14);
		intent.putExtra("musicmusiccutter_cutter_song_object_flag", song);
		app.sendBroadcast(intent);
		idle();
	}

	/** A 20 s song of the device's MediaStore, playable through its path. */
	private SongsObj localSong() throws IOException {
		TestSupport.FakeMediaStore.register();
		File music = writeMp3(new File(Environment.getExternalStorageDirectory(), "Music/local.mp3"), 20);
		SongsObj local = new MediaStoreHelper().getSong(app, TestSupport.FakeMediaStore.addSong(app, "Local", "Artist", 20000, music, 7));
		TestSupport.playable(app, Uri.parse(local.getPath()), 20000);
		return local;
	}

	private static File writeMp3(File file, int seconds) throws IOException {
		return write(file, frames(Math.round(seconds * 44100f / 1152)));
	}

	private static File write(File file, byte[]... parts) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (byte[] part : parts) {
				out.write(part);
			}
		}
		return file;
	}

	private static byte[] frames(int count) {
		byte[] bytes = new byte[count * FRAME];
		for (int i = 0; i < count; i++) {
			System.arraycopy(HEADER, 0, bytes, i * FRAME, HEADER.length);
		}
		return bytes;
	}

	/** The progress broadcast of the player service, carrying the song it plays. */
	private void nowPlaying(SongsObj song) {
		Intent intent = new Intent("musicmusiccutter_action_for_service_activity");
		intent.putExtra("musicmusiccutter_my_play_service_flag", 4);
		intent.putExtra("musicmusiccutter_current_song_object", song);
		app.sendBroadcast(intent);
		idle();
	}

	private int serviceFlags(int flag) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (SERVICE.equals(intent.getAction()) && intent.getIntExtra("musicmusiccutter_my_play_service_flag", 0) == flag) {
				count++;
			}
		}
		return count;
	}

	private static void awaitLoad(String title) throws Exception {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		waitFor(() -> !dialog.isShowing());
	}

	/** Drags a thumb of the bar from one percentage to another, as a finger would. */
	private static void drag(RangeSeekBar<?> bar, int from, int to) {
		float radius = 10 * bar.getResources().getDisplayMetrics().density;
		float left = bar.getPaddingLeft() + radius;
		float span = bar.getWidth() - bar.getPaddingRight() - radius - left;
		assertTrue("bar laid out", span > 0);
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + span * from / 100, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, left + span * to / 100, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, left + span * to / 100, y, 0));
	}

	/** The play button's tag holds whether the preview plays; it stops by itself after that many seconds. */
	private static void assertPreviewStopsAfter(View play, int seconds) {
		idleFor(seconds * 1000 - 700);
		assertEquals(true, play.getTag());
		idleFor(1000);
		assertEquals(false, play.getTag());
	}

	private static void assertPlayerMode(View root) {
		assertEquals(View.GONE, root.findViewById(R.id.cutter_view).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.controller).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.playtogglebutton).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.cutterplaytogglebutton).getVisibility());
	}

	/** Types the name into the naming dialog and presses "Done" (or "Cancel"). */
	private static void name(String name, boolean done) throws Exception {
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Name Of trimmed file..", shadowOf(dialog).getTitle().toString());
		TestSupport.field(dialog).setText(name);
		dialog.getButton(done ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		if (done) {
			// the save runs in the background while the "Saving..." dialog shows
			shadowOf(Looper.getMainLooper()).runOneTask();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			awaitLoad("Saving...");
		}
		idle();
	}

	/** The save's error is shown, and no trim of that name is stored. */
	private void assertNotSaved(String name) {
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(name + ".mp3"));
		for (SongsObj song : new MusicDatabase(app).getTrimmedSongs()) {
			assertNotEquals(name, song.getTitle());
		}
	}

	/** The trim file holds those frames and opens again; the database and the XML backup list it. */
	private void assertTrimSaved(String name, int frames, long durationMs) throws Exception {
		File trim = storage.getTrimFile(name);
		assertEquals(frames * FRAME, trim.length());
		assertNotNull(AudioEditor.open(trim.getPath(), null));
		assertEquals(durationMs, find(new MusicDatabase(app).getTrimmedSongs(), name, trim).getDuration().longValue());
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SongXmlHandler backup = new SongXmlHandler(app);
		spf.newSAXParser().parse(storage.getXmlFile(), backup);
		assertEquals(durationMs, find(backup.getSongs(), name, trim).getDuration().longValue());
	}

	private static SongsObj find(Iterable<? extends SongsObj> songs, String title, File file) {
		for (SongsObj song : songs) {
			if (song.getTitle().equals(title)) {
				assertEquals("TRIM", song.getDataType());
				assertEquals(file.getAbsolutePath(), song.getPath());
				return song;
			}
		}
		throw new AssertionError("no trim " + title);
	}

	/** Picks "Trimmed" in the drawer and returns that tab's list. */
	private ListView openTrimmedTab() {
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		drawer.performItemClick(null, 4, 4);
		idle();
		Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.container);
		for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
			if (tab instanceof LibraryFragment2) {
				return (ListView) tab.getView().findViewById(R.id.search_result_listView);
			}
		}
		throw new AssertionError("no Trimmed tab");
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
