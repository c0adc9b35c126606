/*
 * Holds a playlist's database id and name, and is Parcelable so it can be passed between screens.
 */
package com.vellatec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playlist row; toString gives the name, for the "Add to Playlist" dialogs.
 */
public class PlayListObj implements Parcelable {
	private Long id;
	private String name;

	public PlayListObj(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	protected PlayListObj(Parcel in) {
		// Read in the order writeToParcel writes them: id first, then name.
		id = in.readLong();
		name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PlayListObj> CREATOR = new Parcelable.Creator<PlayListObj>() {
		public PlayListObj createFromParcel(Parcel in) {
			return new PlayListObj(in);
		}

		public PlayListObj[] newArray(int size) {
			return new PlayListObj[size];
		}
	};

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// An adapter that shows its items through toString therefore shows the playlist name.
		return name;
	}
}
