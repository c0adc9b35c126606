/*
 * Shows VideoObj items as rows with title, formatted duration and a thumbnail that ImageLoader
 * loads from the video's path.
 */
package com.vellatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellatec.media.ImageLoader;
import com.vellatec.media.MusicUtils;
import com.vellatec.model.VideoObj;

import java.util.List;

import mp3.downloader.musicmobile.R;

public class VideoAdapter extends ArrayAdapter<VideoObj>{
	private List<VideoObj> videos;
	private int layoutResId;
	private LayoutInflater inflater;
	private ImageLoader thumbnailLoader;

	public VideoAdapter(Context context, int resource, List<VideoObj> objects) {
		super(context, resource, objects);
		this.layoutResId = resource;
		this.videos = objects;
		inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// One loader per adapter is shared by every row.
		thumbnailLoader=new ImageLoader(context);
	}

	@Override
	public View getView(int position, View localView, ViewGroup parent) {
		// Only a null view is inflated. A recycled view is reused, but its children are looked up
		// again on each bind because no holder is cached.
		if (localView == null) {
			localView = inflater.inflate(layoutResId, parent, false);
		}
		TextView video_name_textView = (TextView) localView.findViewById(R.id.video_name_textView);
		video_name_textView.setText(videos.get(position).getTitle());
		TextView media_length_textview = (TextView) localView.findViewById(R.id.media_length_textview);
		media_length_textview.setText(MusicUtils.formatTime(videos.get(position).getDuration()));
		ImageView ic_video_imageView = (ImageView)localView.findViewById(R.id.ic_video_imageView);
		// Each bind passes the current row's path together with that row's image view.
		thumbnailLoader.displayImage(videos.get(position).getPath(), ic_video_imageView);
		return localView;
	}
}
