package com.vellatec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellatec.TestSupport;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import mp3.downloader.musicmobile.R;

/** PlayerService plays the queue playlist and obeys the control broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<>();
	private MusicDatabase db;
	private PlayerPrefs prefs;
	private long queueId;
	private ServiceController<PlayerService> service;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		TestSupport.FakeMediaStore.register();
		db = new MusicDatabase(app);
		prefs = new PlayerPrefs(app);
		// what the app's first start stores (MainActivity)
		queueId = db.insertPlaylist("Queue");
		prefs.setString(prefs.recentIdKey, String.valueOf(queueId));
	}

	@Test
	public void playsTheQueueFromTheIndexThroughEveryKindOfSong() {
		StorageHelper storage = new StorageHelper(app);
		SongsObj local = localSong("Alpha", "Ann", 7);
		SoundCloudObj downloaded = downloaded(1001, "River Lights");
		SoundCloudObj trimmed = new SoundCloudObj(1002, 30000, true, true, "My Cut", "TRIM", "", 0, "",
				storage.getTrimFile("My Cut").getAbsolutePath(), "", 0, 1);
		db.insertSong(trimmed, 1);
		SoundCloudObj streamed = new SoundCloudObj(1003, 30000, true, true, "River Stones", "SONG", "", 0, "",
				"http://localhost:8917/tracks/1003/stream", "", 0, 2);
		db.insertSongs(Arrays.asList(streamed), 2);
		Uri localUri = playable(Uri.parse(local.getPath()));
		Uri trimUri = playable(Uri.fromFile(storage.getTrimFile("My Cut")));
		Uri streamUri = playable(Uri.parse("http://localhost:8917/tracks/1003/stream?client_id=local-client-id&app_version=1"));

		startPlaying(0, local, downloaded, trimmed, streamed);
		assertPlaying(localUri);
		assertEquals("Alpha", prefs.getString(prefs.songNameKey));
		control(9);
		assertPlaying(fileOf(downloaded));
		complete();
		assertPlaying(trimUri);
		control(9);
		assertPlaying(streamUri);

		assertEquals(12, flagOf(sent().get(0)));
		assertTrue(last(sent(6)).getBooleanExtra("musicmusiccutter_enable", false));
		assertEquals("River Stones", last(sent(5)).getStringExtra("musicmusiccutter_title"));
		Intent progress = last(sent(4));
		assertEquals("00:30", progress.getStringExtra("musicmusiccutter_total"));
		assertEquals(1003L, (long) ((SongsObj) progress.getParcelableExtra("musicmusiccutter_current_song_object")).getId());
	}

	@Test
	public void controlBroadcastsToggleSeekGoBackAndClose() {
		SoundCloudObj first = downloaded(1001, "River Lights");
		startPlaying(1, first, downloaded(1002, "Down by the River"));

		control(7);
		assertEquals(State.PAUSED, shadowOf(player()).getState());
		assertEquals(1, flagOf(last(sent(1, 2))));
		control(7);
		assertEquals(State.STARTED, shadowOf(player()).getState());
		assertEquals(2, flagOf(last(sent(1, 2))));

		sendControl(new Intent().putExtra("musicmusiccutter_position_change", 50), 11);
		assertEquals(15000, player().getCurrentPosition(), 200);

		control(8);
		assertPlaying(fileOf(first));

		control(10);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals(3, flagOf(last(sent())));
	}

	@Test
	public void repeatModesDecideWhatFollowsTheLastSong() {
		SoundCloudObj first = downloaded(1001, "River Lights");
		SoundCloudObj last = downloaded(1002, "Down by the River");

		prefs.setString(prefs.playModeKey, "repeat_once");
		startPlaying(1, first, last);
		complete();
		assertPlaying(fileOf(last));

		prefs.setString(prefs.playModeKey, "repeat_all");
		complete();
		assertPlaying(fileOf(first));
		control(8);
		assertPlaying(fileOf(last));

		prefs.setString(prefs.playModeKey, null);
		complete();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals("Player stopped !!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownIndexPlaysTheLastSongAndStepsOnFromThere() {
		SoundCloudObj[] songs = { downloaded(1001, "A"), downloaded(1002, "B"), downloaded(1003, "C") };

		prefs.setString(prefs.playModeKey, "repeat_once");
		startPlaying(99, songs);
		assertPlaying(fileOf(songs[2]));
		complete();
		assertPlaying(fileOf(songs[2]));
		prefs.setString(prefs.playModeKey, null);
		control(8);
		assertPlaying(fileOf(songs[1]));
	}

	@Test
	public void shufflePlaysTheTappedSongThenEachOtherOnce() {
		SoundCloudObj[] songs = new SoundCloudObj[6];
		for (int i = 0; i < songs.length; i++) {
			songs[i] = downloaded(1001 + i, "Song " + i);
		}
		prefs.setString(prefs.shuffleModeKey, "true");
		prefs.setString(prefs.playModeKey, "repeat_all");
		startPlaying(0, songs);
		// the order is random: three taps, so a slip rarely hides behind a lucky order
		for (int index = 0; index < 3; index++) {
			sendControl(new Intent().putExtra("Key", "playsong").putExtra("index", index));
			assertPlaying(fileOf(songs[index]));
			HashSet<DataSource> heard = new HashSet<>();
			for (int i = 0; i < songs.length; i++) {
				heard.add(shadowOf(player()).getDataSource());
				control(9);
			}
			assertEquals(songs.length, heard.size());
		}
	}

	@Test
	public void aSongThatFailsToLoadIsSkipped() {
		SoundCloudObj broken = downloaded(1001, "River Lights");
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, fileOf(broken)), new IOException("no file"));
		SoundCloudObj good = downloaded(1002, "Down by the River");

		startPlaying(0, broken, good);
		assertEquals("Unable to play River Lights", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertPlaying(fileOf(good));
	}

	@Test
	public void addToQueueAppendsToThePlayingQueue() {
		SoundCloudObj added = downloaded(1002, "Down by the River");
		startPlaying(0, downloaded(1001, "River Lights"));

		sendControl(new Intent().putExtra("Key", "add_to_queue").putExtra("songLink", added));
		assertEquals(State.STARTED, shadowOf(player()).getState());
		complete();
		assertPlaying(fileOf(added));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void notificationShowsTheSongWithItsAlbumArtAndButtons() throws Exception {
		Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		art.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "albumart-7.png"))) {
			art.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SongsObj local = localSong("Alpha", "Ann", 7);
		playable(Uri.parse(local.getPath()));
		SoundCloudObj next = downloaded(1001, "River Lights");
		startPlaying(0, local, next);

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View view = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("Alpha", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Ann", ((TextView) view.findViewById(R.id.tv_content)).getText().toString());
		ImageView cover = (ImageView) view.findViewById(R.id.img_cover);
		assertEquals(Color.RED, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(4, 4));

		view.findViewById(R.id.pause).performClick();
		settle();
		assertEquals(State.PAUSED, shadowOf(player()).getState());
		View big = notification.bigContentView.apply(app, new FrameLayout(app));
		big.findViewById(R.id.bg_next).performClick();
		settle();
		assertPlaying(fileOf(next));
	}

	// ---- the app's side: queue stored by the list fragments, service started with playsong ----

	private void startPlaying(int index, SongsObj... queue) {
		db.replacePlaylistSongs(queueId, Arrays.asList(queue));
		Intent intent = new Intent(app, PlayerService.class).putExtra("Key", "playsong").putExtra("index", index);
		service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
		settle();
	}

	/** A further start command to the running service. */
	private void sendControl(Intent extras) {
		service.withIntent(new Intent(app, PlayerService.class).putExtras(extras)).startCommand(0, 2);
		settle();
	}

	private void control(int flag) {
		sendControl(new Intent(), flag);
	}

	private void sendControl(Intent extras, int flag) {
		app.sendBroadcast(new Intent("musicmusiccutter_action_for_my_player_service").putExtras(extras)
				.putExtra("musicmusiccutter_my_play_service_flag", flag));
		settle();
	}

	private void complete() {
		shadowOf(player()).invokeCompletionListener();
		settle();
	}

	// prepare events and the album art come through the main looper
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
	}

	private MediaPlayer player() {
		return players.get(players.size() - 1);
	}

	private void assertPlaying(Uri uri) {
		assertEquals(DataSource.toDataSource(app, uri), shadowOf(player()).getDataSource());
		assertEquals(State.STARTED, shadowOf(player()).getState());
	}

	private Uri playable(Uri uri) {
		TestSupport.playable(app, uri, 30000);
		return uri;
	}

	private SongsObj localSong(String title, String artist, long albumId) {
		File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
		long id = TestSupport.FakeMediaStore.addSong(app, title, artist, 30000, file, albumId);
		return new MediaStoreHelper().getSong(app, id);
	}

	/** A downloaded track (flag 1) in the song table, its file playable. */
	private SoundCloudObj downloaded(long id, String title) {
		SoundCloudObj track = new SoundCloudObj(id, 30000, true, true, title, "SONG", "", 0, "",
				"http://localhost:8917/tracks/" + id + "/stream", "", 0, 1);
		db.insertSong(track, 1);
		playable(fileOf(track));
		return track;
	}

	private Uri fileOf(SoundCloudObj downloaded) {
		return Uri.fromFile(new StorageHelper(app).getSongFile(downloaded.getPath()));
	}

	/** The service's status broadcasts with one of these flags (with any flag if none given). */
	private List<Intent> sent(Integer... flags) {
		List<Intent> status = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("musicmusiccutter_action_for_service_activity".equals(intent.getAction())
					&& (flags.length == 0 || Arrays.asList(flags).contains(flagOf(intent)))) {
				status.add(intent);
			}
		}
		return status;
	}

	private static Intent last(List<Intent> intents) {
		return intents.get(intents.size() - 1);
	}

	private static int flagOf(Intent intent) {
		return intent.getIntExtra("musicmusiccutter_my_play_service_flag", 0);
	}
}
