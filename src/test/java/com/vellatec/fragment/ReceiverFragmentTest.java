/*
 * Starts MainActivity and builds a PlayerService by hand over a two-song queue. Then it drives the
 * views of the bottom-bar fragment and checks them against the shadow MediaPlayer's state and the
 * stored PlayerPrefs. track seeds each song as a database row with a playable local file.
 * startPlaying stores the queue and starts the service the way a list tap does.
 */
package com.vellatec.fragment;

import static com.vellatec.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellatec.MainActivity;
import com.vellatec.PlayerActivity;
import com.vellatec.TestSupport;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.PlayerService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import mp3.downloader.musicmobile.R;

/** The bottom bar of MainActivity follows the player service and controls it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MediaPlayer player;
	private MainActivity activity;
	private PlayerPrefs prefs;
	private SoundCloudObj first;
	private SoundCloudObj second;

	@Before
	public void setUp() {
		// Each new MediaPlayer overwrites this field. After next or previous, player is whichever
		// player was made last.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		prefs = new PlayerPrefs(app);
		first = track(1001, "River Lights");
		second = track(1002, "Down by the River");
	}

	@Test
	public void showsThePlayingSongAndSendsTheControls() {
		// the second song prepares slowly, as a stream would
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(second)), new ShadowMediaPlayer.MediaInfo(30000, 500));
		// isProgressable is true here, so the seek bar stays live for a local-file song.
		ServiceController<PlayerService> service = startPlaying(false);
		// 15.2 s of looper time puts playback just past 15 s of the 30 s song. 15/30 gives 50 on
		// the 0–100 bar, and the label reads 00:15.
		idleFor(15200);
		assertEquals("River Lights", text(R.id.songNametextView));
		assertEquals(View.GONE, view(R.id.waitingprogress).getVisibility());
		assertEquals("00:15", text(R.id.timeElapsed));
		assertEquals("00:30", text(R.id.timeEnd));
		assertEquals(50, seekBar().getProgress());
		assertTrue(seekBar().isEnabled());

		click(R.id.playpauseimageView);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		assertEquals(R.drawable.ic_bottom_play, shadowOf(((ImageView) view(R.id.playpauseimageView)).getDrawable()).getCreatedFromResId());
		click(R.id.playpauseimageView);
		assertEquals(State.STARTED, shadowOf(player).getState());

		// Progress 20 of 100 on a 30000 ms song maps to 6000 ms. The stop-tracking callback is
		// fired by hand because setProgress does not call it.
		seekBar().setProgress(20);
		shadowOf(seekBar()).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar());
		idleFor(0);
		assertEquals(6000, player.getCurrentPosition(), 200);

		// The second song's media info sets a 500 ms prepare delay. Right after next, the spinner
		// shows and the seek bar is off; after 500 ms the new title shows and the spinner is gone.
		click(R.id.next_song_imageView);
		assertEquals(View.VISIBLE, view(R.id.waitingprogress).getVisibility());
		assertFalse(seekBar().isEnabled());
		idleFor(500);
		assertEquals("Down by the River", text(R.id.songNametextView));
		assertEquals(View.GONE, view(R.id.waitingprogress).getVisibility());
		click(R.id.previous_song_imageView);
		// Previous is checked through the data source of the newest player, which should be the
		// first song's file.
		assertEquals(DataSource.toDataSource(app, uri(first)), shadowOf(player).getDataSource());

		click(R.id.songNametextView);
		assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Once the service is destroyed, the whole bar is expected hidden.
		service.destroy();
		idleFor(0);
		assertEquals(View.GONE, footer().getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtonsCycleTheStoredModes() {
		// Shuffle flips the stored string between "true" and "false". Repeat cycles through
		// repeat_once and repeat_all, and the third press clears the key, giving null.
		click(R.id.suffle_songs_imageView);
		assertEquals("true", prefs.getString(prefs.shuffleModeKey));
		click(R.id.suffle_songs_imageView);
		assertEquals("false", prefs.getString(prefs.shuffleModeKey));

		click(R.id.repeat_songs_imageView);
		assertEquals("repeat_once", prefs.getString(prefs.playModeKey));
		click(R.id.repeat_songs_imageView);
		assertEquals("repeat_all", prefs.getString(prefs.playModeKey));
		click(R.id.repeat_songs_imageView);
		assertNull(prefs.getString(prefs.playModeKey));
	}

	@Test
	public void aStreamLocksTheSeekBarAndAnOpenCutterHidesTheBar() {
		// the search tab starts streams with isProgressable false
		startPlaying(true);
		// With isProgressable false no seek listener is attached, so a stream cannot be sought
		// from the bar.
		idleFor(300);
		assertNull(shadowOf(seekBar()).getOnSeekBarChangeListener());

		// Writing false under openCloseKey is what the test calls an open cutter. The bar is
		// expected gone within 300 ms of looper time.
		prefs.setBoolean(prefs.openCloseKey, false);
		idleFor(300);
		assertEquals(View.GONE, footer().getVisibility());
	}

	/** What a list fragment does on a tap: store the queue, start the service at the index. */
	private ServiceController<PlayerService> startPlaying(boolean stream) {
		// The queue is the playlist whose id is stored under recentIdKey. The intent's index 0
		// picks its first song.
		new MusicDatabase(app).replacePlaylistSongs(Long.parseLong(prefs.getString(prefs.recentIdKey)),
				Arrays.<SongsObj>asList(first, second));
		Intent intent = new Intent(app, PlayerService.class).putExtra("Key", "playsong").putExtra("index", 0)
				.putExtra("isProgressable", !stream);
		// create() then startCommand hands the intent over as the system would. The idle that
		// follows lets the first prepare and start run.
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
		idleFor(0);
		return service;
	}

	private SoundCloudObj track(long id, String title) {
		// A 30000 ms SONG whose path is a stream URL. Its local file from getSongFile is
		// registered as playable for 30000 ms, so the shadow player can prepare it.
		SoundCloudObj track = new SoundCloudObj(id, 30000, true, true, title, "SONG", "", 0, "",
				"http://localhost:8917/tracks/" + id + "/stream", "", 0, 1);
		new MusicDatabase(app).insertSong(track, 1);
		TestSupport.playable(app, uri(track), 30000);
		return track;
	}

	private Uri uri(SoundCloudObj track) {
		// Both the media-info keys and the expected data sources are built from this file URI, so
		// they match only if built the same way.
		return Uri.fromFile(new StorageHelper(app).getSongFile(track.getPath()));
	}

	private void click(int id) {
		view(id).performClick();
		idleFor(0);
	}

	private View view(int id) {
		// Looks up ids inside the bar fragment's view only.
		return activity.getSupportFragmentManager().findFragmentById(R.id.receiver_fragment).getView().findViewById(id);
	}

	// the fragment tag gives the bar's root view its own id
	private View footer() {
		return activity.findViewById(R.id.receiver_fragment);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private SeekBar seekBar() {
		return (SeekBar) view(R.id.progressBar1);
	}
}
