package com.vellatec;

import static com.vellatec.TestSupport.idle;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellatec.database.MusicDatabase;
import com.vellatec.fragment.SongsPlaceholderFragment;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mp3.downloader.musicmobile.R;

/**
 * The list tests' hands: songs of each kind put in place, MainActivity's tabs, rows, row menus and
 * dialogs driven as the user drives them, and what the app stored read back.
 */
final class ListScreens {
	static final int SONGS = 1, LIBRARY = 2, PLAYLISTS = 3, TRIMMED = 4;

	private ListScreens() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static MusicDatabase db() {
		return new MusicDatabase(app());
	}

	/** A MediaStore song whose file has size bytes and the given date (ms); returns its id. */
	static long local(String title, int size, long date) throws IOException {
		File file = new File(app().getExternalFilesDir(null), title + ".mp3");
		write(file, size);
		file.setLastModified(date);
		return TestSupport.FakeMediaStore.addSong(app(), title, "Artist", 61000, file, 1);
	}

	/** A downloaded song: its database row (flag 1) and its file. */
	static SoundCloudObj downloaded(long id, String title, int size) throws IOException {
		SoundCloudObj song = song(id, title, "http://localhost:8917/tracks/" + id + "/stream", "SONG", size);
		write(new StorageHelper(app()).getSongFile(song.getPath()), size);
		return song;
	}

	/** A trimmed song: its TRIM row and its trim file, named by the title. */
	static SoundCloudObj trimmed(long id, String title) throws IOException {
		File file = new StorageHelper(app()).getTrimFile(title);
		write(file, 500);
		return song(id, title, file.getAbsolutePath(), "TRIM", 500);
	}

	private static SoundCloudObj song(long id, String title, String path, String kind, int size) {
		SoundCloudObj song = new SoundCloudObj(id, 90000, true, true, title, kind, "Pop", 0, "", path, "", size, 1);
		db().insertSong(song, 1);
		return song;
	}

	private static void write(File file, int size) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	/** Launches the app; waits for the ad broadcast it sends at start, so no dialog comes late. */
	static ActivityController<MainActivity> startMain() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> {
			for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
				if ("com.vellatec.ads.receiver.DATAINTENT".equals(sent.getAction())) {
					return true;
				}
			}
			return false;
		});
		while (shadowOf(app()).getNextStartedService() != null) {
		}
		return main;
	}

	/** Swipes the pager to a tab and returns that tab's fragment. */
	static <T extends Fragment> T tab(MainActivity main, int index, Class<T> type) {
		((ViewPager) main.findViewById(R.id.songsplacepager)).setCurrentItem(index);
		idle();
		for (Fragment host : main.getSupportFragmentManager().getFragments()) {
			if (host instanceof SongsPlaceholderFragment) {
				for (Fragment tab : host.getChildFragmentManager().getFragments()) {
					if (type.isInstance(tab)) {
						return type.cast(tab);
					}
				}
			}
		}
		throw new AssertionError("no tab " + type.getSimpleName());
	}

	static ListView list(Fragment fragment) {
		idle();
		return (ListView) fragment.getView().findViewById(R.id.search_result_listView);
	}

	/** What the rows show: song titles or playlist names. */
	static List<String> rows(ListView list) {
		idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.songs_name_textView);
			rows.add(String.valueOf((name != null ? name : (TextView) row.findViewById(R.id.playlists_name_textView)).getText()));
		}
		return rows;
	}

	static void tap(ListView list, int row) {
		shadowOf(list).performItemClick(row);
		idle();
	}

	/** Presses the row's "more" button and picks the menu item with that title. */
	static void rowMenu(ListView list, int row, String item) {
		idle();
		list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.more_menu_option_image).performClick();
		idle();
		ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
		pick(menu, item);
	}

	/** The dialog on top: clicks the list item with that text. */
	static void pickInDialog(String item) {
		pick(dialog().getListView(), item);
	}

	private static void pick(ListView list, String item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object entry = list.getAdapter().getItem(i);
			String text = entry instanceof MenuItem ? ((MenuItem) entry).getTitle().toString() : String.valueOf(entry);
			if (text.equals(item)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Types into the dialog's text field and presses its positive button. */
	static void answer(String text) {
		AlertDialog dialog = dialog();
		TestSupport.field(dialog).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static Intent nextService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		assertNotNull("no service started", intent);
		return intent;
	}

	static long queueId() {
		PlayerPrefs prefs = new PlayerPrefs(app());
		return Long.valueOf(prefs.getString(prefs.recentIdKey));
	}

	static long favouritesId() {
		PlayerPrefs prefs = new PlayerPrefs(app());
		return Long.valueOf(prefs.getString(prefs.favoriteIdKey));
	}

	/** The titles of a playlist's songs, in playing order. */
	static List<String> playlist(long id) {
		List<String> titles = new ArrayList<String>();
		for (SongsObj song : db().getPlaylistSongs(id)) {
			titles.add(song == null ? null : song.getTitle());
		}
		return titles;
	}

	static List<String> playlists() {
		List<String> names = new ArrayList<String>();
		for (PlayListObj playlist : db().getPlaylists()) {
			names.add(playlist.getName());
		}
		return names;
	}

	static long playlistId(String name) {
		for (PlayListObj playlist : db().getPlaylists()) {
			if (playlist.getName().equals(name)) {
				return playlist.getId();
			}
		}
		throw new AssertionError("no playlist " + name);
	}
}
