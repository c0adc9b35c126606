/*
 * Adds the MediaStore album id, used for album art lookups, to the shared song fields. The parcel
 * code writes the superclass fields first and then the album id, and the Parcel constructor reads
 * them back in that same order.
 */
package com.vellatec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A music row of the device's MediaStore; its path is the DATA path.
 */
public class LocalSongsObj extends SongsObj {
	private Long albumId;

	/**
	 * downloaded and dataType are not set here, so they keep SongsObj's defaults of 0 and "SONG".
	 */
	public LocalSongsObj(Long id, String title, String artist, Long duration, String path,
			Long albumId, String date, int size) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.duration = duration;
		this.path = path;
		this.albumId = albumId;
		this.date = date;
		this.size = size;
	}

	protected LocalSongsObj(Parcel in) {
		super(in);
		albumId = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(albumId);
	}

	public static final Parcelable.Creator<LocalSongsObj> CREATOR = new Parcelable.Creator<LocalSongsObj>() {
		public LocalSongsObj createFromParcel(Parcel in) {
			return new LocalSongsObj(in);
		}

		public LocalSongsObj[] newArray(int size) {
			return new LocalSongsObj[size];
		}
	};

	public Long getAlbumId() {
		return albumId;
	}
}
