/*
 * Lists playlists by name, and each row's overflow menu plays, queues, renames or deletes that
 * playlist through MusicDatabase and PlayerService. Play and queue both target the playlist whose
 * id PlayerPrefs stores under recentIdKey. Play replaces that list's songs and asks PlayerService
 * for index 0, while queue adds to it. Rename and delete change the database and the shared
 * playlists list, then redraw.
 */
package com.vellatec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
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
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.service.PlayerService;

import java.util.ArrayList;
import java.util.List;

import mp3.downloader.musicmobile.R;

public class PlaylistsAdapter extends ArrayAdapter<PlayListObj> {
	private Context context;
	/**
	 * This is the same list the superclass displays, so removing an entry here removes its row.
	 */
	private List<PlayListObj> playlists;
	private int layoutResId;
	private LayoutInflater inflater;
	private PopupMenu popupMenu;
	private MusicDatabase database;
	private PlayerPrefs prefs;
	/**
	 * One intent is reused for every start request, and putExtra overwrites the same keys each
	 * time.
	 */
	private Intent playerIntent;

	public PlaylistsAdapter(Context context, int resource, List<PlayListObj> objects) {
		super(context, resource, objects);
		this.layoutResId = resource;
		this.playlists = objects;
		this.context = context;
		inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		database = new MusicDatabase(context);
		prefs = new PlayerPrefs(context);
		playerIntent = new Intent(this.context, PlayerService.class);
	}

	@Override
	public View getView(final int position, View localView, ViewGroup parent) {
		PlaylistViewHolder holder = null;
		if (localView == null) {
			localView = inflater.inflate(layoutResId, parent, false);
			holder = new PlaylistViewHolder();
			holder.nameView = (TextView) localView.findViewById(R.id.playlists_name_textView);
			holder.moreButton = (ImageButton) localView.findViewById(R.id.more_menu_option_image);
			localView.setTag(holder);
		} else {
			holder = (PlaylistViewHolder) localView.getTag();
		}

		holder.nameView.setText(playlists.get(position).getName());
		// The listener is rebound on every bind so that a recycled button acts on the playlist at
		// its current position.
		holder.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMenu(v, playlists.get(position), position);
			}
		});

		return localView;
	}

	private void showPopupMenu(View v, final PlayListObj playListObj, final int position) {
		popupMenu = new PopupMenu(context, v);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.playlists_list, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_play:
						ArrayList<SongsObj> songs = database.getPlaylistSongs(playListObj.getId());
						// The recent list is replaced before the service is started, so it already
						// holds the playlist's songs when the play request is sent. parseLong
						// throws if the stored id is not numeric.
						database.replacePlaylistSongs(
								Long.parseLong(prefs.getString(prefs.recentIdKey)), songs);
						playerIntent.putExtra("Key", "playsong");
						playerIntent.putExtra("index", 0);
						context.startService(playerIntent);
						break;
					case R.id.action_add_to_queue:
						// Unlike play, this adds the playlist's songs to the recent list without
						// replacing it, and it starts no service.
						database.addSongsToPlaylist(Long.parseLong(prefs.getString(prefs.recentIdKey)), database
								.getPlaylistSongs(playListObj.getId()));
						break;
					case R.id.action_rename:
						showRenameDialog(playListObj, position);
						break;

					case R.id.action_delete:
						// The database row is deleted first; if equals then finds no match in the
						// list, the row stays on screen and a toast is shown.
						database.deletePlaylist(playListObj.getId());
						if (playlists.remove(playListObj))
							notifyDataSetChanged();
						else
							Toast.makeText(context, "Some error in deletion", Toast.LENGTH_SHORT)
									.show();
						break;
					default:
						return false;
				}
				// Handled actions break to here and consume the click.
				return true;
			}
		});
		popupMenu.show();
	}

	private void showRenameDialog(final PlayListObj obj, final int position) {
		final EditText textfield = new EditText(context);
		textfield.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textfield.setText(obj.getName());
		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle("Rename Playlist")
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("Update",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String txt = textfield.getText().toString().trim();
								// Only the emptiness check uses trimmed text, while the database
								// and the object receive the raw field text, so " Mix " keeps its
								// spaces.
								if (txt.length() > 0) {
									database.renamePlaylist(String.valueOf(obj.getId()), textfield
											.getText().toString());
									obj.setName(textfield.getText().toString());
									// obj is the instance held in playlists, so renaming it and
									// redrawing updates the row without a reload.
									notifyDataSetChanged();
									dialog.dismiss();
								}
							}
						}).create();
		alert.setView(textfield, 10, 1, 10, 10);
		alert.show();
	}

	private static class PlaylistViewHolder {
		private TextView nameView;
		private ImageButton moreButton;
	}
}
