package com.vellatec.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A track of the music API: a search result (streamed), a downloaded track or a trim.
 */
public class SoundCloudObj extends SongsObj {
	private String genre = "";
	private String artworkUrl = "";
	// not stored in the database
	private int status;

	public SoundCloudObj() {
	}

	/** Copy of a MediaStore song, e.g. to store a trim made from it. */
	public SoundCloudObj(LocalSongsObj song) {
		id = song.getId();
		title = song.getTitle();
		duration = song.getDuration();
		path = song.getPath();
		downloaded = song.getDownloaded();
		dataType = song.getDataType();
		date = song.getDate();
		size = song.getSize();
		artist = song.getArtist();
	}

	/** One track of the music API; path stays null when it has no stream_url. */
	public SoundCloudObj(JSONObject track) {
		id = track.optLong("id");
		duration = track.optLong("duration");
		title = text(track, "title");
		genre = text(track, "genre");
		artworkUrl = text(track, "artwork_url");
		path = track.isNull("stream_url") ? null : track.optString("stream_url");
		date = text(track, "created_at");
		JSONObject user = track.optJSONObject("user");
		artist = user == null ? "" : text(user, "username");
		downloaded = 2;
	}

	/** A row of the song table, in the order MusicDatabase passes its columns. */
	public SoundCloudObj(long id, long duration, boolean streamable, boolean downloadable,
			String title, String dataType, String genre, int status, String artworkUrl,
			String path, String date, int size, int downloaded) {
		this.id = id;
		this.duration = duration;
		this.title = title;
		this.dataType = dataType;
		this.genre = genre;
		this.status = status;
		this.artworkUrl = artworkUrl;
		this.path = path;
		this.date = date;
		this.size = size;
		this.downloaded = downloaded;
	}

	protected SoundCloudObj(Parcel in) {
		super(in);
		genre = in.readString();
		artworkUrl = in.readString();
		status = in.readInt();
	}

	// "" for a missing or null value (optString would give "null")
	private static String text(JSONObject o, String key) {
		return o.isNull(key) ? "" : o.optString(key);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(genre);
		dest.writeString(artworkUrl);
		dest.writeInt(status);
	}

	public static final Parcelable.Creator<SoundCloudObj> CREATOR = new Parcelable.Creator<SoundCloudObj>() {
		public SoundCloudObj createFromParcel(Parcel in) {
			return new SoundCloudObj(in);
		}

		public SoundCloudObj[] newArray(int size) {
			return new SoundCloudObj[size];
		}
	};

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getArtworkUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
