/*
 * Shows a list of songs and starts playback when one is tapped. The list holds either one
 * playlist's songs or the device's songs followed by the database's. The list and its adapter are
 * built in onAttach from the fragment arguments and attached to the ListView in onCreateView. On
 * every onResume the list is sorted in place by the "prefSortingFrequency" preference. A tap
 * copies the whole list into the playlist stored under the recent-id preference and asks
 * PlayerService to play that index. While resumed, a receiver highlights the song the service
 * reports as playing.
 */
package com.vellatec.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellatec.adapter.SongListAdapter;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.SongsObj;
import com.vellatec.service.PlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mp3.downloader.musicmobile.R;

@SuppressLint("ValidFragment")
public class SongsFragment extends Fragment {
	
	private SongListAdapter songAdapter;
	private MediaStoreHelper localSongsLoader;
	private ListView listView;	
	/**
	 * Shared by the adapter, the click listener and the sort in onResume. Sorting it in place
	 * changes the order that the tapped index refers to.
	 */
	private ArrayList<SongsObj> songs;
	private final String logTag = getClass().getSimpleName();
	
	private PlayerPrefs settings;
	private MusicDatabase musicStore;
	
	/**
	 * Passed to the adapter. It becomes "playlist" only when the arguments ask for a playlist and
	 * stays "songs" otherwise.
	 */
	private String sourceType = "songs";
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The playlist is overwritten with the current, possibly sorted, list before playback,
			// so the position points at the same song in both.
			musicStore.replacePlaylistSongs(Long.parseLong(settings.getString(
					settings.recentIdKey)), songs);
			
			Intent intent = new Intent(getActivity().getBaseContext(),
					PlayerService.class);
			intent.putExtra("Key", "playsong");
			intent.putExtra("index", position);
			getActivity().startService(intent);
		}
	};
	
	//for receiving the current song playing.
	private IntentFilter receiverFilter = new IntentFilter("musicmusiccutter_action_for_service_activity");
	private CurrentSongReceiver currentSongReceiver = new CurrentSongReceiver();
	private SongsObj currentSong = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.listfragment_songs, container,
				false);
		
		listView = (ListView) rootView.findViewById(R.id.search_result_listView);
		
		// The adapter was made in onAttach, which runs before onCreateView, so it already exists
		// here.
		listView.setAdapter(songAdapter);
		
		listView.setOnItemClickListener(itemClickListener);
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		localSongsLoader = new MediaStoreHelper();
		
		settings = new PlayerPrefs(activity.getBaseContext());
		musicStore = new MusicDatabase(activity.getBaseContext());

		Bundle extra = getArguments();
		songs = new ArrayList<SongsObj>();
		// If "SearchBy" is present but not "playlist", nothing is added: the list stays empty and
		// sourceType stays "songs". If "_id" is absent, getLong returns 0.
		if(extra != null && extra.containsKey("SearchBy")){
			long playlistId = extra.getLong("_id");
	        switch(extra.getString("SearchBy")){
	        case "playlist": 
	        	sourceType = "playlist";
	        	songs.addAll(musicStore.getPlaylistSongs(playlistId));
	        	break;
	        }
		}else{
			// Device songs come first, then the songs stored in the database, with no duplicate
			// check.
			songs.addAll(localSongsLoader.getSongs(activity.getBaseContext()));
			songs.addAll(musicStore.getSongs());
		}
		songAdapter = new SongListAdapter(activity, R.layout.songs_list_item, songs, sourceType);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		localSongsLoader = null;
		// onAttach builds a new list and adapter when the fragment is attached again.
		songAdapter = null;
		listView = null;
	}

	
	@Override
	public void onPause() {
		super.onPause();
		Log.e(logTag, "onPause unregisterReceiver......");
		getActivity().unregisterReceiver(currentSongReceiver);
	}
	
	private class CurrentSongReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Only flag 4 carries a song; any other flag is ignored.
			int flag = bundle.getInt("musicmusiccutter_my_play_service_flag");
			switch(flag){
				case 4:  
							SongsObj currentSongObj = (SongsObj) bundle.getParcelable("musicmusiccutter_current_song_object");
							//highlight the playing song when it differs from the last one received.
							if(currentSongObj != null){
								try {
									// The first broadcast finds currentSong null, throws
									// NullPointerException and is highlighted in the catch. Later
									// broadcasts highlight only when the id changes.
									if(String.valueOf(currentSongObj.getId()).equalsIgnoreCase(String.valueOf(currentSong.getId()))){
										currentSong = currentSongObj;
									}else{
										songAdapter.highlightSong(currentSongObj);
										currentSong = currentSongObj;
									}
								} catch (NullPointerException e) {
									songAdapter.highlightSong(currentSongObj);
									currentSong = currentSongObj;
								}
							}
							break;
				default: 	break;
			}
		}
	}

	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.e(logTag, "onResume registerReceiver.......");
		// Paired with the unregister in onPause.
		getActivity().registerReceiver(currentSongReceiver, receiverFilter);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing preference gives null, which skips sorting and the adapter refresh.
		String sort = sp.getString("prefSortingFrequency", null);
		System.out.println("prefSortingFrequency "+sort);
		// The chosen sort is applied in place on every resume; an unrecognised value leaves the
		// order unchanged. The date comparators put a song without a date after the dated ones,
		// or before them when descending.
		if(sort != null){
			switch (sort) {
	        case "DateAscending": Collections.sort(songs, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByDateAscending((SongsObj)o1,(SongsObj)o2);
				}
				public int compareByDateAscending(SongsObj lhs, SongsObj rhs) {
					int i = 0;
					try{
					i = lhs.getDate().compareTo(rhs.getDate());
					}catch(NullPointerException e){
						i = (lhs.getDate() == null ? 1 : 0) - (rhs.getDate() == null ? 1 : 0);
					}
					return i;
				}
			});
	                break;
	        case "DateDescending": Collections.sort(songs, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByDateDescending((SongsObj)o1,(SongsObj)o2);
				}
				public int compareByDateDescending(SongsObj lhs, SongsObj rhs) {
					int i = 0;
					try{
					i = rhs.getDate().compareTo(lhs.getDate());
					}catch(NullPointerException e){
						i = (rhs.getDate() == null ? 1 : 0) - (lhs.getDate() == null ? 1 : 0);
					}
					return i;
				}
			});
	        	   break;
	        case "SizeAscending": Collections.sort(songs, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareBySizeAscending((SongsObj)o1,(SongsObj)o2);
				}
				public int compareBySizeAscending(SongsObj lhs, SongsObj rhs) {
					int i = 0;
					try{
						// The order comes from subtracting sizes. For sizes 300 and 120 the result
						// is 180, so the 120 song comes first. An exception leaves the pair
						// counted as equal.
						i = lhs.getSize()-rhs.getSize();
					}catch(NullPointerException e){}
					return i;
				}
			});
	                break;
	        case "SizeDescending": Collections.sort(songs, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareBySizeDescending((SongsObj)o1,(SongsObj)o2);
				}
				public int compareBySizeDescending(SongsObj lhs, SongsObj rhs) {
					int i = 0;
					try{
						// Reversing the operands reverses the order. For sizes 300 and 120 the
						// result is -180, so the 300 song comes first.
						i = rhs.getSize()-lhs.getSize();
					}catch(NullPointerException e){}
					return i;
				}
			});
	              break;
	        // The name orders use the natural ordering of SongsObj, reversed for descending.
	        case "NameDescending": Collections.sort(songs, Collections.reverseOrder());
	               break;
    		case "NameAscending" : Collections.sort(songs);
    		       break;
			}
			// Notifies the adapter after sorting so the rows are redrawn in the new order.
			songAdapter.notifyDataSetChanged();
	}

	}
	
}
