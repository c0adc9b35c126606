/*
 * Holds one ad's title, message, icon and link strings, each starting empty, and is Parcelable so
 * it can travel as an intent extra.
 */
package com.vellatec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An in-house ad from the ads XML.
 */
public class AdsObj implements Parcelable {
	private String title = "";
	private String message = "";
	private String icon = "";
	private String link = "";

	public AdsObj() {
	}

	protected AdsObj(Parcel in) {
		// Reads the four strings in the same order writeToParcel writes them. Changing one order
		// without the other would shift every field into the wrong one, for example the link into
		// the icon.
		title = in.readString();
		message = in.readString();
		icon = in.readString();
		link = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(message);
		dest.writeString(icon);
		dest.writeString(link);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AdsObj> CREATOR = new Parcelable.Creator<AdsObj>() {
		public AdsObj createFromParcel(Parcel in) {
			return new AdsObj(in);
		}

		public AdsObj[] newArray(int size) {
			return new AdsObj[size];
		}
	};

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
