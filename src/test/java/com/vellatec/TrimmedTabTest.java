/*
 * Puts trimmed and downloaded songs in place through ListScreens, starts MainActivity and opens
 * the Trimmed tab. It then drives the tab's rows and row menus. Each test checks the screen, then
 * the queue and play intent, the database or the trim files on disk.
 */
package com.vellatec;

import static com.vellatec.ListScreens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.vellatec.fragment.LibraryFragment2;
import com.vellatec.media.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Trimmed tab lists the trimmed songs, plays them, renames and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class TrimmedTabTest {

	@Test
	public void listsTrimmedSongsAndTapPlaysFromThatRow() throws Exception {
		trimmed(601, "Intro Cut");
		// A downloaded song sits between the two trims, and it must not show on this tab. So the
		// expected rows are the two trims alone, in the order they were inserted.
		downloaded(501, "First Download", 2000);
		trimmed(602, "Chorus Cut");
		ListView list = list(tab(startMain().get(), TRIMMED, LibraryFragment2.class));
		assertEquals(asList("Intro Cut", "Chorus Cut"), rows(list));

		// The tap on row 1 is expected to store the whole tab as the queue and to start the player
		// at index 1, not 0.
		tap(list, 1);

		assertEquals(asList("Intro Cut", "Chorus Cut"), playlist(queueId()));
		Intent play = nextService();
		assertEquals("playsong", play.getStringExtra("Key"));
		assertEquals(1, play.getIntExtra("index", -1));
	}

	@Test
	public void renameMovesTheTrimFileWithTheTitleAndDeleteRemovesIt() throws Exception {
		trimmed(601, "Intro Cut");
		StorageHelper storage = new StorageHelper(app());
		ListView list = list(tab(startMain().get(), TRIMMED, LibraryFragment2.class));

		rowMenu(list, 0, "Rename");
		// The answer has spaces on both sides, while the expected title is "Ringer". So the spaces
		// must be stripped before the row, the database row and the file name change.
		answer(" Ringer ");

		assertEquals(asList("Ringer"), rows(list));
		assertEquals("Ringer", db().getTrimmedSongs().get(0).getTitle());
		assertFalse(storage.getTrimFile("Intro Cut").exists());
		assertTrue(storage.getTrimFile("Ringer").exists());

		// No dialog is answered here. The row, the TRIM row and the renamed file are expected gone
		// right after the menu pick.
		rowMenu(list, 0, "Delete");

		assertTrue(rows(list).isEmpty());
		assertTrue(db().getTrimmedSongs().isEmpty());
		assertFalse(storage.getTrimFile("Ringer").exists());
	}
}
