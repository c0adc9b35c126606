/*
 * Shows the stored playlists, opens a tapped playlist in ListActivity and lets the user create a
 * new one from the options menu. onAttach creates the database helper and one reusable intent for
 * ListActivity, and onResume rebuilds the adapter from the database each time the fragment
 * returns. Creating a playlist inserts it, then refreshes the list through a delayed Handler post.
 * onDetach clears those posts before it drops the adapter and the intent.
 */
package com.vellatec.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellatec.ListActivity;
import com.vellatec.adapter.PlaylistsAdapter;
import com.vellatec.database.MusicDatabase;
import com.vellatec.model.PlayListObj;

import mp3.downloader.musicmobile.R;

public class PlaylistsFragment extends Fragment {
	private PlaylistsAdapter playlistAdapter;
	private ListView listView;
	
	private MusicDatabase musicStore;
	
	//for listactivity intent
	private Intent listIntent;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			PlayListObj playlist = playlistAdapter.getItem(position);
			System.err.println("position "+playlist);
			listIntent.putExtra("title", playlist.getName());
			// These keys match the ones SongsFragment reads from its arguments to load the songs
			// of one playlist.
			listIntent.putExtra("SearchBy", "playlist");
			listIntent.putExtra("_id", playlist.getId());
			startActivity(listIntent);
		}
	};
	
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.listfragment_songs, container, false);
		
		listView = (ListView) rootView
				.findViewById(R.id.search_result_listView);
		
		listView.setOnItemClickListener(itemClickListener);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (null != menu) {
			try {
				// This is the only place the menu item is made visible. If the item is missing,
				// the NullPointerException is ignored so the menu still builds.
				menu.findItem(R.id.action_add_playlist).setVisible(true);
				
			} catch (NullPointerException e) {
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		
		case R.id.action_add_playlist:
			showCreatePlaylistDialog();
			result = true;
			break;
		
		default:
			// Any other item is left to the default handling.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		musicStore = new MusicDatabase(activity.getBaseContext());
		
		listIntent = new Intent(activity.getBaseContext(), ListActivity.class);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		playlistAdapter = new PlaylistsAdapter(getActivity(),
				R.layout.playlists_list_item, musicStore.getPlaylists());
		
		listView.setAdapter(playlistAdapter);
	}

	@Override
	public void onDetach() {
		// A refresh still pending would use the adapter nulled here; onResume rebuilds the list.
		handler.removeCallbacksAndMessages(null);
		playlistAdapter = null;
		
		listIntent = null;
		
		super.onDetach();
	}
	
	
	private void showCreatePlaylistDialog(){
		final EditText textfield = new EditText(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textfield.setLayoutParams(lp);
		textfield.setSingleLine(true);
		AlertDialog alert = new AlertDialog.Builder(getActivity())
		.setTitle("Create Playlist")
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				String txt = textfield.getText().toString().trim();
				// A name that is empty after trimming is not inserted.
				if (txt.length() > 0) {
					musicStore.insertPlaylist(txt);
					
					// The refresh runs 50 ms after the insert, on the thread that created the
					// handler. It clears the old adapter and builds a new one from a fresh
					// database read.
					handler.postDelayed(new Runnable(){
								@Override
				            public void run(){
									playlistAdapter.clear();
									playlistAdapter = new PlaylistsAdapter(getActivity(),
											R.layout.playlists_list_item, musicStore.getPlaylists());
									playlistAdapter.notifyDataSetChanged();
									listView.setAdapter(playlistAdapter);
								}
						 }, 50);
					
					dialog.dismiss();
				}

			}
		}).create();

		// The text field is set as the dialog's content, with padding around it, after create()
		// and before show().
		alert.setView(textfield, 10, 1, 10, 10);
		alert.show();
	}

}
