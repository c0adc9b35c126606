package com.vellatec.media;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app folder on external storage. Folders are created on demand.
 */
public class StorageHelper {
	private static final String APP_FOLDER = "MusicPlayer";

	private File root;

	public StorageHelper(Context context) {
		root = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
	}

	private File folder(String name) {
		File dir = name == null ? root : new File(root, name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The file of a downloaded track, named from its stream URL, so download, playback, cutting,
	 * deletion and XML restore all find the same file.
	 */
	public File getSongFile(String path) {
		return new File(folder(null), Integer.toHexString(String.valueOf(path).hashCode()) + ".mp3");
	}

	/** A trim, named by the title the user typed. */
	public File getTrimFile(String title) {
		return new File(folder("Trimmed"), title + ".mp3");
	}

	/** Image cache file for a URL. */
	public File getCacheFile(String url) {
		return new File(folder(".cache"), String.valueOf(String.valueOf(url).hashCode()));
	}

	/** The track XML backup, created with an empty root element when missing. */
	public File getXmlFile() {
		File f = new File(folder(null), "tracks.xml");
		if (!f.exists()) {
			try {
				FileWriter w = new FileWriter(f);
				w.write("<Data/>");
				w.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return f;
	}
}
