/*
 * Helpers shared by the Robolectric tests. waitFor, idle and idleFor run the main looper, and
 * waitFor keeps doing so until a condition holds or 20 s pass. field and playable reach into an
 * AlertDialog and into Robolectric's MediaPlayer. FakeMediaStore serves the MediaStore authority.
 * All of its query, insert, update and delete calls work on one in-memory audio table, narrowed to
 * a single row when the uri ends in an id.
 */
package com.vellatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Shared by the tests: waiting for the app's background work, media the player accepts, a MediaStore. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds; AsyncTasks and threads run for real. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Uses wall-clock time, because background threads run in real time and the looper does
		// not advance them.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles first, so results that background work posted to the main thread are handled
			// before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so one that holds on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The text field the app gave its dialog with setView. */
	public static EditText field(AlertDialog dialog) {
		// AlertDialog puts a setView view inside the android.R.id.custom frame, so the field is
		// taken as that frame's first child.
		return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
	}

	/** Lets Robolectric's MediaPlayer prepare this uri at once with the given duration. */
	public static void playable(Context context, Uri uri, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/**
	 * MediaStore's provider for the tests: the audio rows in an in-memory table, album art from
	 * files named after the album id in the cache folder.
	 */
	public static class FakeMediaStore extends ContentProvider {
		private SQLiteDatabase db;

		public static FakeMediaStore register() {
			return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		}

		/** Adds a music row and returns its id. */
		public static long addSong(Context context, String title, String artist, long duration, File file, long albumId) {
			// IS_MUSIC is set because the column defaults to 0. DATE_ADDED is stored as seconds in
			// text, so a file last modified at 1500 ms gives "1".
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, title);
			values.put(MediaStore.Audio.Media.ARTIST, artist);
			values.put(MediaStore.Audio.Media.DURATION, duration);
			values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
			values.put(MediaStore.Audio.Media.DATE_ADDED, String.valueOf(file.lastModified() / 1000));
			values.put(MediaStore.Audio.Media.SIZE, file.length());
			values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
			return ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
		}

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so its rows exist only as long as this
			// provider does.
			db = SQLiteDatabase.create(null);
			// Column names match the values of the MediaStore constants, such as _data and _size,
			// so the app's projections and selections resolve.
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER,"
					+ " _data TEXT, album_id INTEGER, date_added TEXT, _size INTEGER, is_music INTEGER DEFAULT 0,"
					+ " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
					+ " mime_type TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query("audio", projection, where(uri, selection), args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row's id is appended to the incoming uri, which is how addSong gets the id
			// back.
			return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("audio", where(uri, selection), args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("audio", values, where(uri, selection), args);
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Starts from the album-art file named after the uri's id; any uri whose path lacks
			// "albumart" opens the file in that row's _data column instead.
			File file = new File(getContext().getCacheDir(), "albumart-" + ContentUris.parseId(uri) + ".png");
			if (!uri.getPath().contains("albumart")) {
				Cursor row = query(uri, new String[] { "_data" }, null, null, null);
				// With no matching row the path is empty, so ParcelFileDescriptor.open fails with
				// FileNotFoundException.
				file = new File(row.moveToFirst() ? row.getString(0) : "");
				row.close();
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		// a row uri (…/media/<id>) narrows the selection to that row
		private static String where(Uri uri, String selection) {
			String last = uri.getLastPathSegment();
			if (last == null || !last.matches("\\d+")) {
				return selection;
			}
			// For a uri ending in media/7 with selection "title = 'x'" this gives "_id = 7 AND
			// (title = 'x')"; with a null selection it gives just "_id = 7".
			return "_id = " + last + (selection == null ? "" : " AND (" + selection + ")");
		}
	}
}
