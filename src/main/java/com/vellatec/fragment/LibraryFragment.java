/*
 * Shows the songs stored in the local music database as a list and starts playback of a tapped
 * row. onAttach builds the database, the song list, its adapter and the preferences, which
 * onCreateView and the click listener then use. A tap copies the whole list into the playlist
 * whose id is kept under the recent id key, then asks PlayerService to play the tapped position.
 * While the fragment is resumed, a receiver listens for the service's broadcasts and highlights
 * the song it reports as current.
 */
package com.vellatec.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellatec.adapter.SongsAdapter;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.SongsObj;
import com.vellatec.service.PlayerService;

import java.util.ArrayList;

import mp3.downloader.musicmobile.R;

public class LibraryFragment extends Fragment {

	private ListView resultListView;

	private SongsAdapter songAdapter;

	private MusicDatabase musicDatabase;

	/**
	 * Replaced in onAttach by the database's list; that same list backs the adapter and is written
	 * to the playlist on a tap, so a row position equals its playlist index.
	 */
	private ArrayList<SongsObj> songs = new ArrayList<SongsObj>();

	private PlayerPrefs preferences;

	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			System.err.println("position "+position);

			// The stored recent id must parse as a long or parseLong throws NumberFormatException;
			// the playlist is overwritten with the full list so the index sent below points at the
			// tapped row.
			musicDatabase.replacePlaylistSongs(Long.parseLong(preferences.getString(preferences.recentIdKey)),songs);

			Intent startService = new Intent(getActivity().getBaseContext(),
					PlayerService.class);
			startService.putExtra("Key", "playsong");
			startService.putExtra("index", position);
			getActivity().startService(startService);

		}
	};

	private final String tag = getClass().getSimpleName();

	private IntentFilter playerFilter = new IntentFilter(
			"musicmusiccutter_action_for_service_activity");

	private LibraryPlayerReceiver playerReceiver = new LibraryPlayerReceiver();

	/**
	 * Last song the service reported; its id decides whether a new report needs a highlight.
	 */
	private SongsObj currentSong = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.listfragment_library, container, false);

		resultListView = (ListView) rootView.findViewById(R.id.search_result_listView);
		// onAttach runs before onCreateView, so songAdapter is already built when it is set here.
		resultListView.setAdapter(songAdapter);
		resultListView.setOnItemClickListener(itemClickListener);

		return rootView;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		musicDatabase = new MusicDatabase(activity.getBaseContext());
		songs = musicDatabase.getSongs();
		songAdapter = new SongsAdapter(activity, R.layout.songs_list_item, songs);
		preferences= new PlayerPrefs(activity.getBaseContext());
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.e(tag, "onPause unregisterReceiver......");
		
		// Paired with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two must stay balanced.
		getActivity().unregisterReceiver(playerReceiver);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Log.e(tag, "onResume registerReceiver.......");
		
		getActivity().registerReceiver(playerReceiver, playerFilter);
		
	}
	
	private class LibraryPlayerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle bundle = intent.getExtras();
			
			// Only flag 4 is acted on below; it carries the current song as a parcelable.
			int flag = bundle.getInt("musicmusiccutter_my_play_service_flag");

			switch (flag) {

			case 4:
				
						SongsObj currentSongObj = (SongsObj) bundle.getParcelable("musicmusiccutter_current_song_object");
						
						if (currentSongObj !=null ) {
							
							// currentSong is null until the first song arrives
							try {
								// Ids are compared as strings ignoring case, so ids 12 then 12
								// store the newer object but highlight only once, while 12 then 13
								// highlights again.
								if(!String.valueOf(currentSongObj.getId()).equalsIgnoreCase(String.valueOf(currentSong.getId()))){
									
									songAdapter.highlightSong(currentSongObj);
									
									currentSong=currentSongObj;
									
								}
								
								else {
									
									currentSong=currentSongObj;
									
								}
							} catch (NullPointerException e) {
								songAdapter.highlightSong(currentSongObj);
								
								currentSong=currentSongObj;
							}
							
						}
					
				
			// Case 4 runs on into this branch, which only breaks.
			default:
				break;
			}
		}
	}
}
