/*
 * Builds a video item from one JSON object, reading the id, the snippet title, the default
 * thumbnail URL and the contentDetails duration. Any missing part leaves its field at the initial
 * value. parseDuration turns the ISO-8601 duration text into milliseconds, and the parcel code
 * writes and reads the four fields in the same order.
 */
package com.vellatec.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One item of the video-details reply: id, title, thumbnail URL (path) and duration.
 */
public class VideoObj implements Parcelable {
	private String videoId = "";
	private String title = "";
	// default thumbnail URL
	private String path = "";
	// milliseconds
	private long duration;

	public VideoObj(JSONObject item) {
		// optString gives "" when the key is absent.
		videoId = item.optString("id");
		JSONObject snippet = item.optJSONObject("snippet");
		if (snippet != null) {
			title = snippet.optString("title");
			JSONObject thumbnails = snippet.optJSONObject("thumbnails");
			JSONObject thumb = thumbnails == null ? null : thumbnails.optJSONObject("default");
			if (thumb != null) {
				path = thumb.optString("url");
			}
		}
		JSONObject details = item.optJSONObject("contentDetails");
		if (details != null) {
			// An empty or missing duration string runs no loop steps and parses to 0.
			duration = parseDuration(details.optString("duration"));
		}
	}

	protected VideoObj(Parcel in) {
		videoId = in.readString();
		title = in.readString();
		path = in.readString();
		duration = in.readLong();
	}

	/** ISO-8601 duration (P#DT#H#M#S, e.g. PT1H2M3S) in milliseconds. */
	private static long parseDuration(String iso) {
		// num collects the digits before each unit letter and is reset after every letter.
		long ms = 0, num = 0;
		boolean time = false;
		// For example, PT1H2M3S: T turns on time mode, and the total is 1*3600000 + 2*60000 +
		// 3*1000 = 3723000 ms.
		for (char c : iso.toCharArray()) {
			if (Character.isDigit(c)) {
				num = num * 10 + (c - '0');
				continue;
			}
			switch (c) {
			case 'T': time = true; break;
			case 'D': ms += num * 86400000L; break;
			case 'H': ms += num * 3600000L; break;
			// M before T is months, which videos do not have
			case 'M': if (time) ms += num * 60000L; break;
			case 'S': ms += num * 1000L; break;
			}
			// Any other letter, such as the leading P, only clears the pending number.
			num = 0;
		}
		return ms;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(videoId);
		dest.writeString(title);
		dest.writeString(path);
		dest.writeLong(duration);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<VideoObj> CREATOR = new Parcelable.Creator<VideoObj>() {
		public VideoObj createFromParcel(Parcel in) {
			return new VideoObj(in);
		}

		public VideoObj[] newArray(int size) {
			return new VideoObj[size];
		}
	};

	public String getVideoId() {
		return videoId;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public long getDuration() {
		return duration;
	}
}
