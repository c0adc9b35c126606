/*
 * Plays songs through PlayerService and checks PlayerActivity against it. setUp stores a Queue
 * playlist id, and startPlaying fills that playlist and starts the service at index 0. Only then
 * is the activity built, so a song is already playing. Covers are compared by pixel with the PNG
 * NetworkStandIn serves or a cached album-art file, and the controls are checked on the service's
 * MediaPlayer. The sleep timer is set through the clock dialog, checked in AlarmManager and fired.
 */
package com.vellatec;

import static com.vellatec.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.PlayerService;
import com.vellatec.stubs.NetworkStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import mp3.downloader.musicmobile.R;

/** The now-playing screen shows the service's song and controls it; the sleep timer from its clock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {
	/**
	 * The fields are fresh for each test, as JUnit makes a new instance per test method.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final MusicDatabase db = new MusicDatabase(app);
	private final PlayerPrefs prefs = new PlayerPrefs(app);
	/**
	 * Stays null until the service creates its player.
	 */
	private MediaPlayer servicePlayer;
	private PlayerActivity activity;

	@Before
	public void setUp() {
		// the service's player is the first one made; the screen makes its own for the cutter
		ShadowMediaPlayer.setCreateListener((player, shadow) -> servicePlayer = servicePlayer == null ? player : servicePlayer);
		// what the app's first start stores (MainActivity)
		prefs.setString(prefs.recentIdKey, String.valueOf(db.insertPlaylist("Queue")));
	}

	@Test
	public void showsTheSongWithItsArtworkAndSendsTheControls() throws Exception {
		// Serves the artwork URLs that track gives each song and that artworkPixel reads.
		NetworkStandIn.start();
		SoundCloudObj first = track(1001, "River Lights");
		SoundCloudObj second = track(1002, "Down by the River");
		startPlaying(first, second);
		activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();

		showsCover(artworkPixel(1001));
		assertEquals("River Lights", ((TextView) activity.findViewById(R.id.songs_name_textView)).getText().toString());

		// The first click pauses; the second resumes before the seek.
		click(R.id.playtogglebutton);
		assertEquals(State.PAUSED, shadowOf(servicePlayer).getState());
		click(R.id.playtogglebutton);
		SeekBar progress = (SeekBar) activity.findViewById(R.id.progress_seekBar);
		// onStopTrackingTouch is called by hand because setProgress alone does not report the end
		// of a drag. The check expects a percentage: 50 of a 30000 ms track is 15000 ms, with 300
		// ms allowed for playback.
		progress.setProgress(50);
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		idleFor(0);
		assertEquals(15000, servicePlayer.getCurrentPosition(), 300);

		// Next must swap both the cover and the action-bar title; previous goes back to the first
		// song.
		click(R.id.next_song_imageView);
		showsCover(artworkPixel(1002));
		assertEquals("Down by the River", activity.getSupportActionBar().getTitle());
		click(R.id.previous_song_imageView);
		assertEquals("River Lights", activity.getSupportActionBar().getTitle());

		// the system volume panel leaves no trace here; the button must only not fail
		click(R.id.volume_imageView);

		// setQuery with submit true must start MainActivity with the query in searchTxt.
		SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.action_search));
		search.setQuery("night", true);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("night", started.getStringExtra("searchTxt"));
	}

	@Test
	public void aLocalSongShowsItsAlbumArtOrTheDefaultIcon() throws Exception {
		TestSupport.FakeMediaStore.register();
		// An 8x8 red PNG named for album 7 is expected as Alpha's cover. Beta's album 8 has no
		// file, so the default icon is expected after next.
		Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		art.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "albumart-7.png"))) {
			art.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		startPlaying(localSong("Alpha", 7), localSong("Beta", 8));
		activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();

		showsCover(Color.RED);
		click(R.id.next_song_imageView);
		// The default icon is matched by its resource id, not by a pixel.
		TestSupport.waitFor(() -> {
			idleFor(50);
			return shadowOf(cover().getDrawable()).getCreatedFromResId() == R.drawable.default_music_icon;
		});
	}

	@Test
	public void sleepTimerFromTheClockStopsThePlayer() throws Exception {
		ServiceController<PlayerService> service = startPlaying(track(1001, "River Lights"));
		activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// Five minutes means an alarm near now plus 300000 ms, within a 5 s tolerance.
		setTimer(5);
		assertEquals(System.currentTimeMillis() + 5 * 60000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime, 5000);
		// closing the dialog again replaces the timer
		setTimer(2);
		// After the second setting exactly one alarm remains, now two minutes out.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 2 * 60000, alarm.triggerAtTime, 5000);

		// Firing the PendingIntent directly and idling must make the service stop itself.
		alarm.operation.send();
		idleFor(0);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * The seek bar value is taken as minutes; the alarm is set only after the dialog is dismissed.
	 */
	private void setTimer(int minutes) {
		shadowOf(activity).clickMenuItem(R.id.action_clock);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekbar_timer)).setProgress(minutes);
		dialog.dismiss();
		idleFor(0);
	}

	/** What a list fragment does on a tap: store the queue, start the service at the index. */
	private ServiceController<PlayerService> startPlaying(SongsObj... queue) {
		// Writes under the queue id setUp stored, so setUp must have run first.
		db.replacePlaylistSongs(Long.parseLong(prefs.getString(prefs.recentIdKey)), Arrays.asList(queue));
		Intent intent = new Intent(app, PlayerService.class).putExtra("Key", "playsong").putExtra("index", 0);
		// startCommand gets flags 0 and start id 1, as if started once by the system.
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
		idleFor(0);
		return service;
	}

	private SoundCloudObj track(long id, String title) {
		SoundCloudObj track = new SoundCloudObj(id, 30000, true, true, title, "SONG", "", 0,
				NetworkStandIn.BASE + "/art/" + id + ".png", NetworkStandIn.BASE + "/tracks/" + id + "/stream", "", 0, 1);
		db.insertSong(track, 1);
		// Registered for the song's storage file, keyed by its stream URL, so playback reads from
		// disk while the art still comes over the network.
		TestSupport.playable(app, Uri.fromFile(new StorageHelper(app).getSongFile(track.getPath())), 30000);
		return track;
	}

	private SongsObj localSong(String title, long albumId) {
		File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
		long id = TestSupport.FakeMediaStore.addSong(app, title, "Ann", 30000, file, albumId);
		// Local songs are registered by their plain path, not a file URI.
		TestSupport.playable(app, Uri.parse(file.getAbsolutePath()), 30000);
		// The song is read back through MediaStoreHelper, so it carries the fields the app itself
		// builds.
		return new MediaStoreHelper().getSong(app, id);
	}

	/**
	 * Reads pixel (0,0) from the same URL stored as the track's artwork.
	 */
	private static int artworkPixel(long id) throws Exception {
		try (InputStream in = new URL(NetworkStandIn.BASE + "/art/" + id + ".png").openStream()) {
			return BitmapFactory.decodeStream(in).getPixel(0, 0);
		}
	}

	private ImageView cover() {
		return (ImageView) activity.findViewById(R.id.album_cover_imageview);
	}

	// the cover follows the progress broadcasts (every 250 ms) and loads in the background
	private void showsCover(int pixel) throws Exception {
		// Polls, running 50 ms of looper time each round, until the cover shows that pixel.
		TestSupport.waitFor(() -> {
			idleFor(50);
			return coverPixel() == pixel;
		});
	}

	private int coverPixel() {
		Drawable drawable = cover().getDrawable();
		// Anything that is not a BitmapDrawable counts as 0.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1) : 0;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs pending main-looper work so the click's effects land before the checks.
		idleFor(0);
	}
}
