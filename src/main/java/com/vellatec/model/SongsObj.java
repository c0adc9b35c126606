package com.vellatec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playable song: a MediaStore row (LocalSongsObj) or a track of the music API, downloaded or
 * trimmed (SoundCloudObj). Natural order is by title, for the name sort.
 */
public abstract class SongsObj implements Parcelable, Comparable<SongsObj> {
	protected Long id = 0L;
	protected String title = "";
	// milliseconds
	protected Long duration = 0L;
	// stream URL, trim file path or MediaStore DATA path
	protected String path = "";
	// 0 MediaStore song, 1 file on storage, 2 streamed from the network
	protected int downloaded;
	// "SONG" or "TRIM"
	protected String dataType = "SONG";
	protected String date = "";
	protected int size;
	protected String artist = "";

	protected SongsObj() {
	}

	protected SongsObj(Parcel in) {
		id = in.readLong();
		title = in.readString();
		duration = in.readLong();
		path = in.readString();
		downloaded = in.readInt();
		dataType = in.readString();
		date = in.readString();
		size = in.readInt();
		artist = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeLong(duration);
		dest.writeString(path);
		dest.writeInt(downloaded);
		dest.writeString(dataType);
		dest.writeString(date);
		dest.writeInt(size);
		dest.writeString(artist);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int compareTo(SongsObj another) {
		return title.compareToIgnoreCase(another.title);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloadedFlag(int downloaded) {
		this.downloaded = downloaded;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDate() {
		return date;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getArtist() {
		return artist;
	}
}
