/*
 * Reads songs from the external audio MediaStore table through one query helper that maps each row
 * to a LocalSongsObj. It also loads album covers from the album art provider, makes a song the
 * default ringtone, notification or alarm, and deletes songs. setAsRingtone needs a MediaStore
 * URI. A song that is not a LocalSongsObj is therefore first inserted as a new row for its file on
 * storage, and the URI returned by that insert is used.
 */
package com.vellatec.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.vellatec.model.LocalSongsObj;
import com.vellatec.model.SongsObj;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The device's music through the MediaStore provider. A provider that answers nothing gives an
 * empty list or null.
 */
public class MediaStoreHelper {
	private static final Uri SONGS_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
	// index of R.array.types_: ringtone, notification, alarm
	private static final int[] RINGTONE_TYPES = { RingtoneManager.TYPE_RINGTONE,
			RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
	/**
	 * Order matters: query reads the cursor by position, so index 0 is _ID and index 7 is SIZE, in
	 * step with the LocalSongsObj constructor arguments.
	 */
	private static final String[] COLUMNS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.SIZE };

	private ArrayList<LocalSongsObj> query(Context context, String selection, String[] args) {
		ArrayList<LocalSongsObj> songs = new ArrayList<LocalSongsObj>();
		// No sort order is passed, so rows come back in the provider's default order.
		Cursor c = context.getContentResolver().query(SONGS_URI, COLUMNS, selection, args, null);
		// A null cursor gives the empty list.
		if (c != null) {
			while (c.moveToNext()) {
				// DATE_ADDED is read as a string and SIZE as an int, matching the constructor's
				// date and size parameters.
				songs.add(new LocalSongsObj(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
						c.getString(4), c.getLong(5), c.getString(6), c.getInt(7)));
			}
			c.close();
		}
		return songs;
	}

	public ArrayList<LocalSongsObj> getSongs(Context context) {
		// Only rows flagged as music; ringtones and other sounds have IS_MUSIC 0 and are left out.
		return query(context, MediaStore.Audio.Media.IS_MUSIC + " != 0", null);
	}

	public LocalSongsObj getSong(Context context, long id) {
		// The id is bound as a selection argument; when no row matches, getSong returns null.
		ArrayList<LocalSongsObj> songs = query(context, MediaStore.Audio.Media._ID + " = ?",
				new String[] { String.valueOf(id) });
		return songs.isEmpty() ? null : songs.get(0);
	}

	/** The album cover scaled to w x h, or null when there is none. */
	public Bitmap getAlbumArt(Context context, Long albumId, int w, int h) {
		if (albumId == null) {
			return null;
		}
		try {
			InputStream in = context.getContentResolver()
					.openInputStream(ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
			if (in == null) {
				return null;
			}
			Bitmap art = BitmapFactory.decodeStream(in);
			in.close();
			// Scales to exactly w x h without keeping the aspect ratio. A stream that does not
			// decode gives null.
			return art == null ? null : Bitmap.createScaledBitmap(art, w, h, true);
		} catch (Exception e) {
			// When an album has no cover, openInputStream throws; that case, like any other
			// failure, returns null.
			return null;
		}
	}

	/**
	 * Makes the song the default ringtone, notification or alarm (type is the index picked in
	 * R.array.types_). A downloaded or trimmed song's file is added to MediaStore first.
	 */
	public void setAsRingtone(Context context, SongsObj song, int type) {
		Uri uri;
		if (song instanceof LocalSongsObj) {
			uri = ContentUris.withAppendedId(SONGS_URI, song.getId());
		} else {
			StorageHelper storage = new StorageHelper(context);
			// A trim's file is found by its title and a downloaded song's file by its stream path,
			// using the same StorageHelper naming as when they were saved.
			File f = song.getDataType().equalsIgnoreCase("TRIM") ? storage.getTrimFile(song.getTitle())
					: storage.getSongFile(song.getPath());
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, f.getAbsolutePath());
			values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
			values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
			values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
			values.put(MediaStore.Audio.Media.SIZE, f.length());
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
			// Only the flag for the chosen type 0, 1 or 2 is true. IS_MUSIC false keeps this new
			// row out of getSongs.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == 0);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == 1);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == 2);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			uri = resolver.insert(SONGS_URI, values);
		}
		// type indexes RINGTONE_TYPES, so it must be 0, 1 or 2.
		RingtoneManager.setActualDefaultRingtoneUri(context, RINGTONE_TYPES[type], uri);
	}

	/** Deletes a MediaStore song: its row and its file. */
	public void deleteSong(Context context, String path) {
		// The row is matched by its DATA path. The file is deleted afterwards even if no row
		// matched.
		context.getContentResolver().delete(SONGS_URI, MediaStore.Audio.Media.DATA + " = ?",
				new String[] { path });
		new File(path).delete();
	}
}
