/*
 * Checks that each sort choice on the settings screen reorders the Songs tab. Three MediaStore
 * songs and one downloaded song differ in title, size and date, so every order is distinct. sortBy
 * walks the real path each time: the drawer's Settings item, a SettingsActivity built from the
 * captured intent, the list preference and its dialog. It then returns to a resumed MainActivity
 * and reads the tab again.
 */
package com.vellatec;

import static com.vellatec.ListScreens.*;
import static com.vellatec.TestSupport.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.widget.ListView;

import com.vellatec.fragment.SongsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import mp3.downloader.musicmobile.R;

/** The sort order chosen on the settings screen orders the Songs tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // room for the four rows
public class SortSettingTest {

	@Test
	public void eachSortChoiceOrdersTheSongsTabAndTapsFollowThatOrder() throws Exception {
		TestSupport.FakeMediaStore.register();
		// dates 2100-01-01, 2019-01-01, 2100-01-02 and, for the downloaded one, now
		local("Bravo", 4000, 4102444800000L);
		local("Delta", 2000, 1546300800000L);
		local("Charlie", 1000, 4102531200000L);
		downloaded(501, "Alpha", 3000);
		ActivityController<MainActivity> main = startMain();
		ListView list = list(tab(main.get(), SONGS, SongsFragment.class));
		// no choice yet: MediaStore songs, then downloaded ones
		assertEquals(asList("Bravo", "Delta", "Charlie", "Alpha"), rows(list));

		// The downloaded Alpha sorts by its own date among the MediaStore songs, landing between
		// Delta and Bravo.
		assertEquals(asList("Delta", "Alpha", "Bravo", "Charlie"), sortBy(main, "Date ascending"));
		assertEquals(asList("Charlie", "Bravo", "Alpha", "Delta"), sortBy(main, "Date descending"));
		// The order follows the second argument of local and downloaded: 1000, 2000, 3000 and 4000
		// give Charlie, Delta, Alpha, Bravo.
		assertEquals(asList("Charlie", "Delta", "Alpha", "Bravo"), sortBy(main, "Size ascending"));
		assertEquals(asList("Bravo", "Alpha", "Delta", "Charlie"), sortBy(main, "Size descending"));
		assertEquals(asList("Delta", "Charlie", "Bravo", "Alpha"), sortBy(main, "Name descending"));
		assertEquals(asList("Alpha", "Bravo", "Charlie", "Delta"), sortBy(main, "Name ascending"));

		// The last choice was Name ascending, so tapping row 2 queues the list in that order and
		// plays index 2.
		tap(list, 2);
		assertEquals(asList("Alpha", "Bravo", "Charlie", "Delta"), playlist(queueId()));
		assertEquals(2, nextService().getIntExtra("index", -1));
	}

	@Test
	public void aSongWithoutADateSortsAfterTheDatedOnes() throws Exception {
		TestSupport.FakeMediaStore.register();
		local("Bravo", 4000, 4102444800000L);
		// Delta gets a date first and then has it set to null through the fake provider's update.
		local("Delta", 2000, 0);
		local("Charlie", 1000, 4102531200000L);
		ContentValues noDate = new ContentValues();
		noDate.putNull(MediaStore.Audio.Media.DATE_ADDED);
		// The last segment of the collection uri is not a number, so the provider applies the
		// title selection unchanged.
		app().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, noDate, "title = 'Delta'", null);
		downloaded(501, "Alpha", 3000);
		assertEquals(asList("Alpha", "Bravo", "Charlie", "Delta"), sortBy(startMain(), "Date ascending"));
	}

	/** Drawer "Settings", the sort preference, the choice; back to the songs: what the tab lists. */
	private static java.util.List<String> sortBy(ActivityController<MainActivity> main, String choice) {
		// Drawer position 6 is Settings, and the started activity is only recorded, not launched.
		shadowOf((ListView) main.get().findViewById(R.id.navigation_drawer)).performItemClick(6);
		Intent settings = shadowOf(app()).getNextStartedActivity();
		// Pausing here and resuming later stand for leaving for the settings screen and coming
		// back; the tab is read only after the resume.
		main.pause();
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
		ListPreference sort = (ListPreference) screen.get().findPreference("prefSortingFrequency");
		assertArrayEquals(new String[] { "DateAscending", "DateDescending", "SizeAscending", "SizeDescending",
				"NameAscending", "NameDescending" }, sort.getEntryValues());
		// Position 0 of the settings list opens the sort preference's choice dialog, which
		// pickInDialog then answers.
		shadowOf(screen.get().getListView()).performItemClick(0);
		idle();
		pickInDialog(choice);
		screen.pause().stop().destroy();
		main.resume();
		idle();
		return rows(list(tab(main.get(), SONGS, SongsFragment.class)));
	}
}
