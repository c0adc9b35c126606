/*
 * Sets a MediaStore song, a downloaded song and a trimmed song as ringtone, each from the first
 * row of its own tab, with a different type each time. The local song's default must be its own
 * MediaStore row uri. For the other two, the test checks only the file behind the default uri,
 * which fileOf reads through the fake provider.
 */
package com.vellatec;

import static com.vellatec.ListScreens.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.vellatec.fragment.LibraryFragment;
import com.vellatec.fragment.LibraryFragment2;
import com.vellatec.fragment.SongsFragment;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.SoundCloudObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A row's "Set as ringtone" makes the picked type's system default that song's file. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	@Test
	public void pickedTypeBecomesTheDefaultForALocalADownloadedAndATrimmedSong() throws Exception {
		TestSupport.FakeMediaStore.register();
		long phone = local("On The Phone", 1000, 1546300800000L);
		SoundCloudObj tune = downloaded(501, "Downloaded Tune", 2000);
		trimmed(601, "Intro Cut");
		MainActivity main = startMain().get();
		StorageHelper storage = new StorageHelper(app());

		rowMenu(list(tab(main, SONGS, SongsFragment.class)), 0, "Set as ringtone");
		pickInDialog("Notification");
		// The local song's row uri is built from the id that local returned, so it names exactly
		// the row the tab showed.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, phone),
				RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION));

		rowMenu(list(tab(main, LIBRARY, LibraryFragment.class)), 0, "Set as ringtone");
		pickInDialog("Ringtone");
		// Here the default is compared by the file path its MediaStore row holds, which is the
		// song's file in StorageHelper's folder.
		assertEquals(storage.getSongFile(tune.getPath()).getAbsolutePath(), fileOf(RingtoneManager.TYPE_RINGTONE));

		rowMenu(list(tab(main, TRIMMED, LibraryFragment2.class)), 0, "Set as ringtone");
		pickInDialog("Alarm");
		assertEquals(storage.getTrimFile("Intro Cut").getAbsolutePath(), fileOf(RingtoneManager.TYPE_ALARM));
	}

	/** The file of the MediaStore row that is the system default of that type. */
	private static String fileOf(int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app(), type);
		// The default uri ends in a row id, which the fake provider's where turns into an _id
		// match, so the cursor holds that one row.
		try (Cursor row = app().getContentResolver().query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null)) {
			row.moveToFirst();
			return row.getString(0);
		}
	}
}
