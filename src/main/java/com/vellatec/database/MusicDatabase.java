/*
 * Wraps the song, playlist and playlist-member tables behind one method per operation. Each public
 * method builds a fresh helper, opens a writable connection, starts a transaction, does its work,
 * marks the transaction successful and, in a finally block, ends it and closes the helper, so an
 * exception anywhere rolls back every change that call made. The dbHelper and database fields
 * carry that single connection from openWritableDatabase to closeDatabase, which is why findSong
 * can only run between them. A playlist member points either at a row in the song table or, when
 * its downloaded value is 0, at a media store entry, and getPlaylistSongs resolves each one from
 * the matching source.
 */
package com.vellatec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MusicDatabase {
	private final String logTag = this.getClass().getSimpleName();

	// Table Id
	public String idColumn = "_id";
	// Table DOWNLOADEDSONGS column names
	public String songIdColumn = "song_id";
	/**
	 * These names must match the column names in DatabaseHelper's CREATE statements; changing one
	 * here alone breaks the queries and inserts that use it.
	 */
	public String dataColumn = "_data";
	public String dataTypeColumn = "_data_type";
	public String titleColumn = "title";
	public String durationColumn = "duration";
	public String downloadedFlagColumn = "downloadedFlag";
	public String genreColumn = "genre";
	public String artworkUrlColumn = "artwork_url";
	public String dateAddedColumn = "date_added";
	public String sizeColumn = "_size";

	// Table PLAYLIST column names
	public String valueColumn = "_value";

	// Table PLAYLIST_MEMEBERS column names
	public String memberSongIdColumn = "song_id";
	/**
	 * Holds the _id of a playlist row, but the schema has no foreign key, so deletePlaylist and
	 * deleteSong remove member rows themselves.
	 */
	public String playlistIdColumn = "playlist_id";
	public String downloadedColumn = "downloaded";
	public String dateColumn = "date";

	// Table Names
	private String songTable = "table_downloaded_song";
	/**
	 * Must equal the table names in DatabaseHelper, including the member table's spelling.
	 */
	private String playlistTable = "table_my_playlist";
	private String playlistMemberTable = "table_my_playlist_memeber";

	/**
	 * Used to build a helper on each open and passed on to MediaStoreHelper and StorageHelper.
	 */
	private Context context;

	private DatabaseHelper dbHelper;

	/**
	 * Null until the first open; afterwards it keeps the last connection opened and is not cleared
	 * when that connection closes.
	 */
	private SQLiteDatabase database;

	public MusicDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Open writable database and begin a transaction
	 * 
	 * @return this
	 * @throws SQLException
	 */
	private MusicDatabase openWritableDatabase() throws SQLException {
		// A new helper on every call, always for the same database file.
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		// Every statement the calling method runs joins this transaction until closeDatabase ends
		// it.
		database.beginTransaction();
		return this;
	}

	/**
	 * End the transaction and close the database
	 */
	private void closeDatabase() {
		// Ending without a prior setTransactionSuccessful rolls the work back, which is what
		// happens when a method throws before reaching that call.
		database.endTransaction();
		// Closing the helper closes the connection, so no cursor or statement from the call can be
		// used after this.
		dbHelper.close();
	}

	// ----------------------------------------------------------------------------------------------------------------------
	// DOWNLOADED SONGS
	// ----------------------------------------------------------------------------------------------------------------------

	public void insertSong(SoundCloudObj song, int downloadedFlag) {
		// Inserts one song row. bindString throws IllegalArgumentException for a null value, so
		// path, title, genre, artwork URL and data type must be non-null; such a throw rolls the
		// insert back.
		try {
			this.openWritableDatabase();
			Calendar c = Calendar.getInstance();
			String sql = "INSERT INTO " + songTable + " (" + this.songIdColumn
					+ ", " + this.dataColumn + ", " + this.titleColumn + ", "
					+ this.durationColumn + ", " + this.downloadedFlagColumn
					+ ", " + this.genreColumn + ", " + this.artworkUrlColumn
					+ ", " + this.dateAddedColumn + ", " + this.sizeColumn
					+ ", " + this.dataTypeColumn + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			SQLiteStatement stmt = database.compileStatement(sql);
			stmt.bindLong(1, song.getId());
			stmt.bindString(2, song.getPath());
			stmt.bindString(3, song.getTitle());
			stmt.bindLong(4, song.getDuration());
			stmt.bindLong(5, downloadedFlag);
			stmt.bindString(6, song.getGenre());
			stmt.bindString(7, song.getArtworkUrl());
			// date_added holds whole seconds since the epoch as text: 123,456 ms divides to 123
			// and is stored as "123".
			stmt.bindString(8, String.valueOf((int) (c.getTimeInMillis() / 1000)));
			stmt.bindLong(9, song.getSize());
			stmt.bindString(10, song.getDataType());
			// executeInsert returns the new row id, or -1 when the insert fails; the value is only
			// logged.
			long rowId = stmt.executeInsert();
			Log.e(logTag, "executeInsert " + String.valueOf(rowId));
			stmt.clearBindings();
			stmt.close();
			database.setTransactionSuccessful();

		} finally {
			this.closeDatabase();
		}

	}

	/**
	 * Same insert as insertSong, but one compiled statement and one transaction cover the whole
	 * list, so either every song is saved or, on an exception, none is; an empty list commits
	 * nothing.
	 */
	public void insertSongs(List<SoundCloudObj> songs, int downloadedFlag) {
		try {
			this.openWritableDatabase();
			String sql = "INSERT INTO " + songTable + " (" + this.songIdColumn
					+ ", " + this.dataColumn + ", " + this.titleColumn + ", "
					+ this.durationColumn + ", " + this.downloadedFlagColumn
					+ ", " + this.genreColumn + ", " + this.artworkUrlColumn
					+ ", " + this.dateAddedColumn + ", " + this.sizeColumn
					+ ", " + this.dataTypeColumn + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			SQLiteStatement stmt = database.compileStatement(sql);
			for (SoundCloudObj obj : songs) {
				// The time is read per song, so rows in one batch can differ by a second.
				Calendar c = Calendar.getInstance();
				stmt.bindLong(1, obj.getId());
				stmt.bindString(2, obj.getPath());
				stmt.bindString(3, obj.getTitle());
				stmt.bindLong(4, obj.getDuration());
				stmt.bindLong(5, downloadedFlag);
				stmt.bindString(6, obj.getGenre());
				stmt.bindString(7, obj.getArtworkUrl());
				stmt.bindString(8, String.valueOf((int) (c.getTimeInMillis() / 1000)));
				stmt.bindLong(9, obj.getSize());
				stmt.bindString(10, obj.getDataType());
				long rowId = stmt.executeInsert();
				Log.e(logTag, "executeInsert " + String.valueOf(rowId) + " : " + obj.getDataType());
				// Clears all ten slots so the next song starts from an empty set of bindings.
				stmt.clearBindings();

			}
			stmt.close();
			database.setTransactionSuccessful();

		} finally {
			this.closeDatabase();
		}

	}

	/**
	 * Returns rows flagged 1 whose data type is exactly SONG, ordered by _id; no matching rows
	 * gives an empty list.
	 */
	public ArrayList<SongsObj> getSongs() {
		ArrayList<SongsObj> obj = new ArrayList<SongsObj>();
		Cursor mCursor;
		try {
			this.openWritableDatabase();
			mCursor = database.query(songTable, null,
					this.downloadedFlagColumn + " = ? AND " + this.dataTypeColumn + " = ?",
					new String[] { "1", "SONG" }, null, null,
					this.idColumn + " ASC");
			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					obj.add(new SoundCloudObj(
							mCursor.getLong(mCursor
									.getColumnIndex(songIdColumn)), mCursor
									.getLong(mCursor
											.getColumnIndex(durationColumn)),
							false, 
							false,
							mCursor.getString(mCursor
									.getColumnIndex(titleColumn)), 
							mCursor.getString(mCursor
									.getColumnIndex(dataTypeColumn)),
							mCursor.getString(mCursor
									.getColumnIndex(genreColumn)), 
							0,
							mCursor.getString(mCursor
									.getColumnIndex(artworkUrlColumn)), 
							mCursor.getString(mCursor
									.getColumnIndex(dataColumn)),
							mCursor.getString(mCursor
									.getColumnIndex(dateAddedColumn)),
							mCursor.getInt(mCursor.getColumnIndex(sizeColumn)),
							mCursor.getInt(mCursor
									.getColumnIndex(downloadedFlagColumn))));
				}
				mCursor.close();
			}
			// Marking success here only lets the transaction end without a rollback; the query
			// changed nothing.
			database.setTransactionSuccessful();
		} finally {
			this.closeDatabase();
		}
		return obj;
	}
	
	// To get trimmed songs
	public ArrayList<SongsObj> getTrimmedSongs() {
		// Same as getSongs, but the filter selects data type TRIM.
		ArrayList<SongsObj> obj = new ArrayList<SongsObj>();
		Cursor mCursor;
		try {
			this.openWritableDatabase();
			// The match is exact, so a type stored in another letter case is skipped here even
			// though deleteSong compares it ignoring case.
			mCursor = database.query(songTable, null,
					this.downloadedFlagColumn + " = ? AND " + this.dataTypeColumn + " = ?",
					new String[] { "1", "TRIM" }, null, null,
					this.idColumn + " ASC");
			
			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					obj.add(new SoundCloudObj(
							mCursor.getLong(mCursor
									.getColumnIndex(songIdColumn)), 
							mCursor.getLong(mCursor
									.getColumnIndex(durationColumn)),
							false, 
							false,
							mCursor.getString(mCursor
									.getColumnIndex(titleColumn)),
							mCursor.getString(mCursor
									.getColumnIndex(dataTypeColumn)),
							mCursor.getString(mCursor
									.getColumnIndex(genreColumn)), 
							0,
							mCursor.getString(mCursor
									.getColumnIndex(artworkUrlColumn)), 
							mCursor.getString(mCursor
									.getColumnIndex(dataColumn)),
							mCursor.getString(mCursor
									.getColumnIndex(dateAddedColumn)),
							mCursor.getInt(mCursor.getColumnIndex(sizeColumn)),
							mCursor.getInt(mCursor
									.getColumnIndex(downloadedFlagColumn))));
				}
				mCursor.close();
			}
			database.setTransactionSuccessful();
		} finally {
			closeDatabase();
		}
		return obj;
	}
	/**
	 * Sets the title on every row with this song_id, whatever its flag, and returns true when at
	 * least one row changed; the commit is marked before either return.
	 */
	public boolean renameSong(Long songId, String name) {
		try {
			int rows;
			this.openWritableDatabase();
			ContentValues args = new ContentValues();
			args.put(this.titleColumn, name);
			rows = database.update(songTable, args, this.songIdColumn
					+ "= ?", new String[] { String.valueOf(songId) });
			database.setTransactionSuccessful();
			if (rows > 0) {
				return true;
			}
			return false;
		} finally {
			this.closeDatabase();
		}

	}

	/**
	 * Needs an already open connection, so it runs only inside another method's transaction, as
	 * getPlaylistSongs calls it. Returns the first matching row by _id, or null when none matches.
	 */
	private SoundCloudObj findSong(Long song_id, int downloaded) {
		SoundCloudObj obj = null;

		Cursor mCursor = database.query(songTable, null, songIdColumn
				+ " = ? AND " + this.downloadedFlagColumn + " = ?",
				new String[] { String.valueOf(song_id),
						String.valueOf(downloaded) }, null, null, idColumn
				+ " ASC");
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				obj = new SoundCloudObj(
						mCursor.getLong(mCursor
								.getColumnIndex(songIdColumn)), mCursor
								.getLong(mCursor.getColumnIndex(durationColumn)), 
								false,
								false,
						mCursor.getString(mCursor.getColumnIndex(titleColumn)), 
						mCursor.getString(mCursor.getColumnIndex(dataTypeColumn)),
						mCursor.getString(mCursor.getColumnIndex(genreColumn)),
						0,
						mCursor.getString(mCursor.getColumnIndex(artworkUrlColumn)), 
						mCursor.getString(mCursor.getColumnIndex(dataColumn)), 
						mCursor.getString(mCursor.getColumnIndex(dateAddedColumn)), 
						mCursor.getInt(mCursor.getColumnIndex(sizeColumn)),
						mCursor.getInt(mCursor
								.getColumnIndex(downloadedFlagColumn)));
			}
			mCursor.close();
		}

		return obj;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// PLAYLISTS
	// -------------------------------------------------------------------------------------------------------------------

	public long insertPlaylist(String list_name) {
		// The returned row id becomes the playlist's _id, the value member rows store as
		// playlist_id; -1 means the insert failed.
		long _id;

		try {
			this.openWritableDatabase();
			String sql = "INSERT INTO " + playlistTable + " ("
					+ this.valueColumn + ") VALUES (?)";
			SQLiteStatement stmt = database.compileStatement(sql);
			stmt.bindString(1, list_name);
			_id = stmt.executeInsert();
			stmt.clearBindings();
			stmt.close();

			database.setTransactionSuccessful();
		} finally {
			this.closeDatabase();
		}

		return _id;
	}

	public ArrayList<PlayListObj> getPlaylists() {
		ArrayList<PlayListObj> obj = new ArrayList<PlayListObj>();
		Cursor mCursor;
		try {
			this.openWritableDatabase();
			// No filter, so every playlist is returned in _id order as an id and name pair.
			mCursor = database.query(playlistTable, null, null, null, null,
					null, this.idColumn + " ASC");

			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					obj.add(new PlayListObj(Long.valueOf(mCursor.getLong(mCursor
							.getColumnIndex(idColumn))),
							mCursor.getString(mCursor.getColumnIndex(valueColumn))));
				}
				mCursor.close();
			}
			database.setTransactionSuccessful();
		} finally {
			this.closeDatabase();
		}
		return obj;
	}

	/**
	 * An id that matches no row updates nothing and raises no error.
	 */
	public void renamePlaylist(String sql_id, String name) {
		try {
			this.openWritableDatabase();

			String sql = "UPDATE " + playlistTable + " SET " + this.valueColumn
					+ "=? WHERE " + this.idColumn + "=?";
			SQLiteStatement stmt = database.compileStatement(sql);
			// String.valueOf turns a null name into the text "null", so bindString does not throw
			// here.
			stmt.bindString(1, String.valueOf(name));
			stmt.bindString(2, String.valueOf(sql_id));
			stmt.execute();
			stmt.close();

			database.setTransactionSuccessful();
		} finally {
			this.closeDatabase();
		}

	}

	/**
	 * Delete playlist
	 * 
	 * @param playlist_id
	 */
	public void deletePlaylist(long playlist_id) {
		// Member rows go first, then the playlist row; both deletes share one transaction, so if
		// either throws, neither is kept.
		try {
			this.openWritableDatabase();
			// Delete members from database
			this.database.delete(this.playlistMemberTable, this.playlistIdColumn
					+ " = ?", new String[] { String.valueOf(playlist_id) });
			// Now delete playlist itself
			this.database.delete(this.playlistTable, this.idColumn + " = ?",
					new String[] { String.valueOf(playlist_id) });
			this.database.setTransactionSuccessful();
		} finally {
			this.closeDatabase();
		}

	}

	/**
	 * Delete songs from Playlist Member table
	 * 
	 * @param song_id
	 */
	public void removeSongFromPlaylists(long song_id) {
		// Removes the song from every playlist but leaves its song-table row and its file
		// untouched.
		try {
			this.openWritableDatabase();
			// Delete members from database
			this.database.delete(this.playlistMemberTable,
					this.memberSongIdColumn + " = ?",
					new String[] { String.valueOf(song_id) });
			this.database.setTransactionSuccessful();
		} finally {
			this.closeDatabase();
		}
	}

	/**
	 * Adds one member without checking for an existing one, so calling it twice lists the song
	 * twice.
	 */
	public void addPlaylistMember(Long songId, Long playlist_id, int downloaded) {
		try {
			this.openWritableDatabase();
			String sql = "INSERT INTO " + playlistMemberTable + " ("
					+ this.playlistIdColumn + ", " + this.memberSongIdColumn
					+ ", " + this.downloadedColumn + ", " + this.dateColumn
					+ ") VALUES (?, ?, ?, ?)";
			SQLiteStatement stmt = database.compileStatement(sql);
			stmt.bindLong(1, playlist_id);
			stmt.bindLong(2, songId);
			stmt.bindLong(3, downloaded);
			// Stored as Date.toString text, unlike date_added, which holds epoch seconds.
			stmt.bindString(4, new Date().toString());
			long rowId = stmt.executeInsert();
			System.err.println("long ..." + rowId + " downloaded..." + downloaded);
			stmt.clearBindings();
			stmt.close();

			database.setTransactionSuccessful();

		} finally {
			this.closeDatabase();
		}
	}

	/**
	 * Deleting and re-inserting in one transaction swaps the member list as a unit; an empty list
	 * leaves the playlist with no members.
	 */
	public void replacePlaylistSongs(Long playlist_id, List<SongsObj> songs) {
		try {
			this.openWritableDatabase();

			this.database.delete(this.playlistMemberTable, this.playlistIdColumn
					+ " = ?", new String[] { String.valueOf(playlist_id) });

			String sql = "INSERT INTO " + playlistMemberTable + " ("
					+ this.playlistIdColumn + ", " + this.memberSongIdColumn
					+ ", " + this.downloadedColumn + ", " + this.dateColumn
					+ ") VALUES (?, ?, ?, ?)";
			SQLiteStatement stmt = database.compileStatement(sql);
			// Rows are inserted in list order, so their _id order, which getPlaylistSongs sorts
			// by, follows the list.
			for (SongsObj obj : songs) {
				stmt.bindLong(1, playlist_id);
				stmt.bindLong(2, obj.getId());
				stmt.bindLong(3, obj.getDownloaded());
				stmt.bindString(4, new Date().toString());
				stmt.executeInsert();
				stmt.clearBindings();
			}
			stmt.close();

			database.setTransactionSuccessful();

		} finally {
			this.closeDatabase();
		}
	}

	/**
	 * Appends after the existing members and keeps any duplicates.
	 */
	public void addSongsToPlaylist(Long playlist_id, List<SongsObj> songs) {
		try {
			this.openWritableDatabase();

			String sql = "INSERT INTO " + playlistMemberTable + " ("
					+ this.playlistIdColumn + ", " + this.memberSongIdColumn
					+ ", " + this.downloadedColumn + ", " + this.dateColumn
					+ ") VALUES (?, ?, ?, ?)";

			SQLiteStatement stmt = database.compileStatement(sql);
			for (SongsObj obj : songs) {

				stmt.bindLong(1, playlist_id);
				stmt.bindLong(2, obj.getId());
				stmt.bindLong(3, obj.getDownloaded());
				stmt.bindString(4, new Date().toString());
				stmt.executeInsert();
				stmt.clearBindings();
			}
			stmt.close();

			database.setTransactionSuccessful();
		} finally {
			this.closeDatabase();
		}
	}

	/**
	 * Returns the members in _id order, resolving each song from the media store or the song
	 * table; an unknown playlist id gives an empty list.
	 */
	public ArrayList<SongsObj> getPlaylistSongs(Long playlist_id) {
		ArrayList<SongsObj> obj = new ArrayList<SongsObj>();
		Cursor mCursor;
		MediaStoreHelper collection = new MediaStoreHelper();
		try {
			this.openWritableDatabase();
			mCursor = database.query(playlistMemberTable, null,
					this.playlistIdColumn + "= ?",
					new String[] { String.valueOf(playlist_id) }, null, null,
					this.idColumn + " ASC");

			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					// Songs not downloaded come from the device's media store
					if (mCursor.getInt(mCursor.getColumnIndex(downloadedColumn)) == 0) {
						// A downloaded value of 0 sends the lookup to the media store by song id.
						obj.add(collection.getSong(
								context,
								mCursor.getLong(mCursor
										.getColumnIndex(memberSongIdColumn))));
					} else {
						// Any other value searches the song table with that same flag; when no row
						// matches, findSong returns null and null is added to the list.
						obj.add(this.findSong(
								mCursor.getLong(mCursor
										.getColumnIndex(memberSongIdColumn)),
								mCursor.getInt(mCursor
										.getColumnIndex(downloadedColumn))));
					}
				}
				mCursor.close();
			}
			database.setTransactionSuccessful();
		} finally {
			closeDatabase();
		}
		return obj;
	}

	/**
	 * Deletes member rows and song rows for this id, whatever their flag, then the file. The row
	 * deletes commit even when the file delete returns false, and the return value reports only
	 * the file delete.
	 */
	public boolean deleteSong(SoundCloudObj song) {
		try {
			this.openWritableDatabase();
			// Delete members from database
			System.err.println("TABLE_PLAYLIST_MEMBER " + database.delete(playlistMemberTable,
					memberSongIdColumn + " = ?",
					new String[] { String.valueOf(song.getId()) }));
			System.err.println("TABLE_DOWNLOADED_SONG " + database.delete(songTable, songIdColumn + " = ?",
					new String[] { String.valueOf(song.getId()) }));
			StorageHelper storage = new StorageHelper(context);
			File f;
			// A TRIM type, compared ignoring case, locates the file by title; any other type uses
			// the stored path.
			if(song.getDataType().equalsIgnoreCase("TRIM")) {
				f = storage.getTrimFile(song.getTitle());
			} else {
				f = storage.getSongFile(song.getPath());
			}
			boolean res = f.delete();
			database.setTransactionSuccessful();
			return res;
		} finally {
			closeDatabase();
		}

	}
}
