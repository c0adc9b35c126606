package com.vellatec.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import mp3.downloader.musicmobile.R;

/**
 * Loads thumbnails into list rows through MusicUtils' file cache. A recycled row keeps only the
 * image of the URL it was last bound to.
 */
public class ImageLoader {
	// decode size in pixels
	private static final int THUMB_SIZE = 100;

	private Context context;
	private MusicUtils loader = new MusicUtils();

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void displayImage(final String url, final ImageView view) {
		view.setTag(url);
		view.setImageResource(R.drawable.default_music_icon);
		if (url == null || url.isEmpty()) {
			return;
		}
		loader.loadImageAsync(context, THUMB_SIZE, url, new MusicUtils.ImageListener() {
			@Override
			public void onImageLoaded(Bitmap b) {
				// the row may have been rebound to another URL meanwhile
				if (b != null && url.equals(view.getTag())) {
					view.setImageBitmap(b);
				}
			}

			@Override
			public void onImageError(Exception e) {
			}
		});
	}
}
