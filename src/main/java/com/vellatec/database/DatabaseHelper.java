/*
 * Defines the SQLite schema for one database file holding song records, playlist names and rows
 * that link a playlist id to a song id. SQLiteOpenHelper calls onCreate the first time the file is
 * opened and onUpgrade when the version given to the constructor is above the stored one; the
 * upgrade drops all three tables and rebuilds them empty.
 */
package com.vellatec.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * ON CONFLICT REPLACE makes an insert that repeats an existing _id and downloadedFlag pair
	 * overwrite that row instead of failing.
	 */
	private final String createSongTableSql = "CREATE TABLE "+ "table_downloaded_song"
	+" (_id integer AUTO_INCREMENT primary key, "
	+ "song_id TEXT, "
	+ "_data TEXT, "
	+ "title TEXT, "
	+ "duration TEXT, "
	+ "_data_type TEXT DEFAULT \"SONG\", "
	+ " downloadedFlag integer DEFAULT 0,"
	+ " genre TEXT, "
	+ "artwork_url TEXT, "
	+ "date_added TEXT, "
	+ "_size integer, "
	+ "UNIQUE (_id, downloadedFlag) ON CONFLICT REPLACE);";
	
	private final String createPlaylistTableSql = "create table "
			+ "table_my_playlist"
			+ " (_id integer primary key, _value TEXT);";
	private final String createPlaylistMemberTableSql = "create table "
			+ "table_my_playlist_memeber"
			+ " (_id integer primary key, "
			+ "playlist_id integer, "
			+ "song_id TEXT, " 
			+ "downloaded INTEGER DEFAULT 0, "
			+ "date DATETIME);";
	private final String dropSongTableSql = "DROP TABLE IF EXISTS "+"table_downloaded_song";
	private final String dropPlaylistTableSql = "DROP TABLE IF EXISTS "+"table_my_playlist";
	private final String dropPlaylistMemberTableSql = "DROP TABLE IF EXISTS "+"table_my_playlist_memeber";
	

	
	public DatabaseHelper(Context context) {
		super(context, "musicplayerpro.db", null, 1);

	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSongTableSql);
		db.execSQL(createPlaylistTableSql);
		db.execSQL(createPlaylistMemberTableSql);
	}

	public void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion) {
		Log.w(getClass().getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Dropping first is needed because the CREATE statements lack IF NOT EXISTS and would fail
		// on tables that still exist.
		db.execSQL(dropSongTableSql);
		db.execSQL(dropPlaylistTableSql);
		db.execSQL(dropPlaylistMemberTableSql);
		onCreate(db);
	}
}
