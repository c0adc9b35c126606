/*
 * Shows SoundCloudObj items as list rows with title, formatted duration and an optional highlight,
 * and gives each row an overflow menu. getView binds a row and wires its menu button to
 * showPopupMenu. That menu either starts DownloadService with the item or writes to MusicDatabase.
 * Each database action inserts the song before adding it to a playlist, and the favorites and
 * recent playlist ids are read from PlayerPrefs. highlightItem and getView share selectedPosition,
 * the one row drawn highlighted.
 */
package com.vellatec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.DownloadService;
import com.vellatec.service.PlayerService;

import java.util.ArrayList;

import mp3.downloader.musicmobile.R;

public class DownloadsAdapter extends ArrayAdapter<SoundCloudObj> {

	private Context context;
	private ArrayList<SoundCloudObj> items;
	/**
	 * selectedPosition starts at -1, which never equals a row position, so no row is highlighted
	 * until highlightItem finds a match.
	 */
	private int layoutResId, selectedPosition = -1;
	private LayoutInflater inflater;
	private PopupMenu popupMenu;
	private PlayerPrefs prefs;
	private MusicDatabase database;

	public DownloadsAdapter(Context context, int resource, ArrayList<SoundCloudObj> objects)
	{
		super(context, resource, objects);
		this.layoutResId = resource;
		this.items = objects;
		this.context = context;
		inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		prefs = new PlayerPrefs(context);
		database = new MusicDatabase(context);
	}

	public ArrayList<SoundCloudObj> getItems()
	{
		return this.items;
	}

	/**
	 * Selects the first row whose id matches the item's id as text, ignoring case, then redraws. A
	 * null item, or one with no match, keeps the old selection and skips the redraw. Example: ids
	 * 7, 12, 12 and an item with id 12 select position 1.
	 */
	public void highlightItem(SoundCloudObj item) {
		if (item != null)
			for (int i = 0; i < items.size(); i++) {
				if (String.valueOf(items.get(i).getId()).equalsIgnoreCase(String.valueOf(item.getId()))) {
					this.selectedPosition = i;
					notifyDataSetChanged();
					break;
				}
			}
	}

	@Override
	public View getView(final int position, View localView, ViewGroup parent) {
		DownloadViewHolder holder = null;
		// A null view means nothing can be recycled, so the row is inflated and its children are
		// cached in the tag once; recycled rows reuse that holder.
		if (localView == null) {
			localView = inflater.inflate(layoutResId, parent, false);
			holder = new DownloadViewHolder();
			holder.titleView = (TextView) localView.findViewById(R.id.songs_name_textView);
			holder.durationView = (TextView) localView.findViewById(R.id.media_length_textview);
			holder.highlightView = localView.findViewById(R.id.song_highlight_imageView);
			holder.moreButton = (ImageButton) localView.findViewById(R.id.more_menu_option_image);
			localView.setTag(holder);
		} else {
			holder = (DownloadViewHolder) localView.getTag();
		}

		holder.titleView.setText(items.get(position).getTitle());
		Long duration = items.get(position).getDuration();
		holder.durationView.setText(MusicUtils.formatTime(duration));
		// A recycled view may still carry the highlight of the row it showed before, so every row
		// is reset to transparent before only the selected position is recolored.
		holder.highlightView.setBackgroundColor(context.getResources().getColor(
				android.R.color.transparent));
		if (this.selectedPosition == position)
			holder.highlightView.setBackgroundColor(context.getResources().getColor(
					R.color.song_highlight_tab));

		// The listener is set again on each bind so that a recycled button opens the menu for its
		// current position.
		holder.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMenu(v, items.get(position));
			}
		});

		return localView;
	}

	/**
	 * Handled actions return true to consume the click, and any other id returns false.
	 */
	private void showPopupMenu(View v, final SoundCloudObj song) {
		popupMenu = new PopupMenu(context, v);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.downloads_list, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.i("menu",item.getItemId()+" "+R.id.action_download);
				switch (item.getItemId())
				{
					case R.id.action_download:
						Toast.makeText(context, "We start Downloading very shortly..",
								Toast.LENGTH_LONG).show();
						Intent download = new Intent(context, DownloadService.class);
						download.putExtra("_id", song);
						context.startService(download);
						Log.i("menu", "download called..." + String.valueOf(song));
						return true;
					case R.id.action_add_favorite:
						// The song row is written before the membership that refers to it by id.
						// Status 0 is set first so the stored row carries it.
						song.setStatus(0);
						database.insertSong(song, 2);
						// The favorites id is stored as text, and Long.parseLong throws
						// NumberFormatException if it is missing or not a decimal number.
						database.addPlaylistMember(song.getId(), Long.parseLong(prefs
								.getString(prefs.favoriteIdKey)), 2);
						return true;
					case R.id.action_add_to_queue:
						song.setStatus(0);
						database.insertSong(song, 2);
						// This follows the favorites steps but targets the recent playlist, then
						// sends PlayerService the add_to_queue key with the song.
						database.addPlaylistMember(song.getId(), Long.parseLong(prefs
								.getString(prefs.recentIdKey)), 2);
						Intent queueIntent = new Intent(context, PlayerService.class);
						queueIntent.putExtra("Key", "add_to_queue");
						queueIntent.putExtra("songLink", song);
						context.startService(queueIntent);
						return true;
					case R.id.action_add_to_playlist:
						// The playlists are read when this menu item is tapped, and choosing one
						// inserts the song and adds it to that list.
						final ArrayAdapter<PlayListObj> adapter = new ArrayAdapter<PlayListObj>(
								context, android.R.layout.simple_list_item_1, database.getPlaylists());
						AlertDialog alert = new AlertDialog.Builder(context)
								.setTitle("Add to Playlist")
								.setAdapter(adapter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										database
												.insertSong(song, 2);
										database.addPlaylistMember(song.getId(), adapter.getItem(which)
												.getId(), 2);
										dialog.dismiss();
									}
								})
								.setNeutralButton("Create",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												showCreatePlaylistDialog(song);
											}
										}).create();
						alert.show();
						return true;
					default:
						return false;
				}
			}
		});
		popupMenu.show();
	}

	/**
	 * On Ok with a non-blank name, creates the playlist, inserts the song and links it using the
	 * id that insertPlaylist returned. The cast needs a SoundCloudObj at runtime; this adapter
	 * passes only its own items.
	 */
	private void showCreatePlaylistDialog(final SongsObj obj) {
		final EditText textfield = new EditText(context);
		textfield.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle("Create Playlist")
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Trimmed text is both checked and stored, so " Rock " becomes
								// "Rock" and a blank entry creates nothing.
								String txt = textfield.getText().toString().trim();
								if (txt.length() > 0) {
									long playlistId = database.insertPlaylist(txt);
									database.insertSong((SoundCloudObj) obj, 2);
									database.addPlaylistMember(obj.getId(), playlistId, 2);
									dialog.dismiss();
								}
							}
						}).create();
		// Insets the field 10, 1, 10 and 10 pixels (left, top, right, bottom), set before show so
		// it is laid out with the dialog.
		alert.setView(textfield, 10, 1, 10, 10);
		alert.show();
	}

	private static class DownloadViewHolder
	{
		private TextView titleView;
		private TextView durationView;
		private View highlightView;
		private ImageButton moreButton;
	}
}
