/*
 * Lists local songs with title, formatted duration and an optional highlighted row, each with an
 * overflow menu. The menu broadcasts the song to a cutter, sets it as a ringtone through
 * MediaStoreHelper, or adds it to the recent playlist and the PlayerService queue. It can also add
 * the song to an existing or new playlist, rename it on disk and in MusicDatabase, or delete it.
 * highlightSong, getView and delete share selectedPosition, and delete shifts it so the highlight
 * follows the same song. Playlist actions here pass 1 and never insert the song first.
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
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.PlayerService;

import java.io.File;
import java.util.List;

import mp3.downloader.musicmobile.R;

public class SongsAdapter extends ArrayAdapter<SongsObj> {
	private Context context;
	private List<SongsObj> songs;
	/**
	 * selectedPosition is -1 when no row is highlighted, and getView colors only the row it
	 * equals.
	 */
	private int layoutResId, selectedPosition = -1;
	private LayoutInflater inflater;
	private PopupMenu popupMenu;
	private PlayerPrefs prefs;
	private MusicDatabase database;
	/**
	 * One intent is reused for each PlayerService request, so its extras are overwritten each
	 * time.
	 */
	private Intent playerIntent;
	private final String logTag = getClass().getSimpleName();
	private StorageHelper storage;

	public SongsAdapter(Context context, int resource, List<SongsObj> objects)
	{
		super(context, resource, objects);
		this.layoutResId = resource;
		this.songs = objects;
		this.context = context;
		inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		prefs = new PlayerPrefs(context);
		database = new MusicDatabase(context);
		playerIntent = new Intent(this.context, PlayerService.class);
		storage = new StorageHelper(context);
	}

	/**
	 * Selects the first song whose id matches as text, ignoring case. A null item, or one with no
	 * match, changes nothing and skips the redraw.
	 */
	public void highlightSong(SongsObj item) {
		if (item != null)
			for (int i = 0; i < songs.size(); i++) {
				if (String.valueOf(songs.get(i).getId()).equalsIgnoreCase(String.valueOf(item.getId()))) {
					this.selectedPosition = i;
					notifyDataSetChanged();
					break;
				}
			}
	}

	@Override
	public View getView(final int position, View localView, ViewGroup parent) {
		SongViewHolder holder = null;
		// A null view is inflated and its children are cached in the tag once; recycled rows reuse
		// that holder.
		if (localView == null) {
			localView = inflater.inflate(layoutResId, parent, false);
			holder = new SongViewHolder();
			holder.titleView = (TextView) localView.findViewById(R.id.songs_name_textView);
			holder.durationView = (TextView) localView.findViewById(R.id.media_length_textview);
			holder.highlightView = localView.findViewById(R.id.song_highlight_imageView);
			holder.moreButton = (ImageButton) localView.findViewById(R.id.more_menu_option_image);
			localView.setTag(holder);
		} else {
			holder = (SongViewHolder) localView.getTag();
		}

		holder.titleView.setText(songs.get(position).getTitle());
		Long duration = songs.get(position).getDuration();
		holder.durationView.setText(MusicUtils.formatTime(duration));
		// The row is cleared first, since a recycled view may still carry another row's highlight.
		holder.highlightView.setBackgroundColor(context.getResources().getColor(
				android.R.color.transparent));
		if (this.selectedPosition == position)
			holder.highlightView.setBackgroundColor(context.getResources().getColor(
					R.color.song_highlight_tab));

		// The listener is rebound on each bind so that a recycled button targets its current
		// position.
		holder.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMenu(v, songs.get(position), position);
			}
		});

		return localView;
	}

	private void showPopupMenu(View v, final SongsObj songsObj, final int position)
	{
		popupMenu = new PopupMenu(context, v);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.library_list, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId())
				{
					case R.id.action_trimmed_song:
						// Hand the song over to the cutter through a broadcast
						Intent cutterIntent = new Intent("musicmusiccutter_action_for_cutter");
						// The flag 14 and the song go out as extras. The intent names only an
						// action, so it reaches whichever receivers are registered for it.
						cutterIntent.putExtra("musicmusiccutter_my_cutter_service_flag", 14);
						cutterIntent.putExtra("musicmusiccutter_cutter_song_object_flag", songsObj);
						context.sendBroadcast(cutterIntent);
						return true;
					case R.id.action_default_ringtone:
						// The index chosen in the picker is passed to setAsRingtone unchanged as
						// the type.
						new MusicUtils().showTypePicker(context, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MediaStoreHelper mediaStore = new MediaStoreHelper();
								mediaStore.setAsRingtone(context, songsObj, which);
								dialog.dismiss();
							}
						});
						return true;
					case R.id.action_add_to_queue:
						// Membership is added to the recent playlist before PlayerService is asked
						// to queue the song. parseLong needs the stored id to be numeric.
						database.addPlaylistMember(songsObj.getId(), Long
								.parseLong(prefs.getString(prefs.recentIdKey)), 1);
						playerIntent.putExtra("Key", "add_to_queue");
						playerIntent.putExtra("songLink", songsObj);
						context.startService(playerIntent);
						return true;
					case R.id.action_add_to_playlist:
						// The playlists are read from the database when this item is tapped.
						final ArrayAdapter<PlayListObj> adapter = new ArrayAdapter<PlayListObj>(
								context, android.R.layout.simple_list_item_1, database.getPlaylists());
						AlertDialog alert = new AlertDialog.Builder(context)
								.setTitle("Add to Playlist")
								.setAdapter(adapter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										database.addPlaylistMember(songsObj.getId(), adapter.getItem(
												which).getId(), 1);
										dialog.dismiss();
									}
								})
								.setNeutralButton("Create",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Closes this dialog before opening the name prompt,
												// so only one dialog is shown.
												dialog.dismiss();
												showCreatePlaylistDialog(songsObj);
											}
										}).create();
						alert.show();
						return true;
					case R.id.action_rename:
						showRenameDialog(songsObj, position);
						return true;

					case R.id.action_delete:
						// The cast needs a SoundCloudObj at runtime, otherwise ClassCastException
						// is thrown before anything is removed. The database is cleared before the
						// list.
						database.deleteSong((SoundCloudObj)songsObj);
						// remove(Object) drops the first element equal to songsObj. The highlight
						// stays on the playing song: rows below move up, a removed one loses it.
						int removed = songs.indexOf(songsObj);
						if (songs.remove(songsObj)) {
							// Example with selection 5: deleting row 2 makes it 4, deleting row 5
							// makes it -1, and deleting row 7 leaves it at 5.
							if (removed < selectedPosition) selectedPosition--;
							else if (removed == selectedPosition) selectedPosition = -1;
							notifyDataSetChanged();
						} else
							Toast.makeText(context, "Some error in deletion", Toast.LENGTH_SHORT).show();
						return true;

				}
				// Ids matched by no case reach here and leave the click unconsumed.
				return false;
			}
		});
		popupMenu.show();
	}

	/**
	 * On Ok with a non-blank name, creates the playlist and adds the song using the returned id. A
	 * blank entry creates nothing.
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
								String txt = textfield.getText().toString().trim();
								if (txt.length() > 0) {
									long playlistId = database.insertPlaylist(txt);
									database.addPlaylistMember(obj.getId(), playlistId, 1);
									dialog.dismiss();
								}
							}
						}).create();
		alert.setView(textfield, 10, 1, 10, 10);
		alert.show();
	}

	private void showRenameDialog(final SongsObj obj, final int position) {
		final EditText textfield = new EditText(context);
		textfield.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The field is prefilled with the current title so it can be edited rather than retyped.
		textfield.setText(obj.getTitle());
		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle("Rename")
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
								String txt = textfield.getText().toString().trim();
								if (txt.length() > 0) {
									// Both files are resolved from titles, and from uses the old
									// title, so this must run before setTitle below.
									File from = storage.getSongFile(obj.getTitle());
									File to = storage.getSongFile(txt);
									// The file is moved only if it exists; a move that fails, or
									// would replace another file, renames nothing. Without a
									// file the database rename still runs.
									if (from.exists())
									{
										// Renaming to the same title passes the clash check
										// because to equals from. The early return also skips the
										// database rename and the list update.
										if ((!to.equals(from) && to.exists()) || !from.renameTo(to)) {
											Toast.makeText(context, "Rename failed", Toast.LENGTH_SHORT).show();
											return;
										}
									}
									// The result of renameSong is only logged, and the list is
									// updated whatever it returns.
									Log.e(logTag,""+database.renameSong(obj.getId(), txt));
									// Removing the song and inserting it again at the same
									// position keeps the row in place with its new title.
									songs.remove(position);
									obj.setTitle(txt);
									songs.add(position, obj);
									notifyDataSetChanged();
									dialog.dismiss();
								}
							}
						}).create();
		alert.setView(textfield, 10, 1, 10, 10);
		alert.show();
	}

	private static class SongViewHolder
	{
		private TextView titleView;
		private TextView durationView;
		private View highlightView;
		private ImageButton moreButton;
	}
}
