/*
 * Lists trimmed songs from the music database, starts playback when a row is tapped and keeps the
 * playing row highlighted. onAttach creates the database and preference helpers that the click
 * listener uses. onResume reloads the songs, builds a fresh adapter and registers the receiver,
 * and onPause unregisters it, so broadcasts are handled only while the fragment is resumed. A tap
 * first copies the shown list into the playlist whose id is stored under the recent-id preference,
 * then asks PlayerService to play the tapped index.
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

import com.vellatec.adapter.TrimListAdapter;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.LocalSongsObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.PlayerService;

import java.util.ArrayList;

import mp3.downloader.musicmobile.R;

public class LibraryFragment2 extends Fragment{

	private TrimListAdapter adapter;
	private ListView listView;

	private PlayerPrefs settings;
	private MusicDatabase musicStore;
	
	/**
	 * Holds the list last loaded in onResume. The click listener copies this same list into the
	 * playlist, so the index sent to the service matches the tapped row.
	 */
	private ArrayList<SongsObj> songs = new ArrayList<SongsObj>();

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.err.println("position " + position);
			// The stored id must parse as a long. The playlist is overwritten before the service
			// starts, so the service plays from the list the user sees.
			musicStore.replacePlaylistSongs(Long.parseLong(settings.getString(
					settings.recentIdKey)), songs);
			Intent intent = new Intent(getActivity().getBaseContext(),
					PlayerService.class);
			intent.putExtra("Key", "playsong");
			intent.putExtra("index", position);
			getActivity().startService(intent);
		}
	};

	private final String logTag = getClass().getSimpleName();
	//for receiving the current song playing.
	private IntentFilter intentFilter = new IntentFilter("musicmusiccutter_action_for_service_activity");
	private CurrentSongReceiver currentSongReceiver = new CurrentSongReceiver();
	/**
	 * Last song reported by the service. It is null until the first broadcast, which is why the
	 * first report is always highlighted.
	 */
	private SoundCloudObj currentSong = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.listfragment_library,
				container, false);
		listView = (ListView) rootView
				.findViewById(R.id.search_result_listView);

		listView.setOnItemClickListener(itemClickListener);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		musicStore = new MusicDatabase(activity.getBaseContext());
		settings = new PlayerPrefs(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(logTag, "onPause unregisterReceiver......");
		getActivity().unregisterReceiver(currentSongReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		songs = musicStore.getTrimmedSongs();
		adapter = new TrimListAdapter(getActivity(),
				R.layout.trim_songs_list_item, songs);
		listView.setAdapter(adapter);
		Log.e(logTag, "onResume registerReceiver.......");
		// Registered here and unregistered in onPause, so each register has one matching
		// unregister.
		getActivity().registerReceiver(currentSongReceiver, intentFilter);
	}
	
	private class CurrentSongReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Only flag 4 carries a song to highlight; any other flag is ignored.
			int flag = bundle.getInt("musicmusiccutter_my_play_service_flag");
			switch(flag){
				case 4:
							SoundCloudObj currentSongObj;
							try{
								currentSongObj = (SoundCloudObj) bundle.getParcelable("musicmusiccutter_current_song_object");
							}catch(ClassCastException e){
								// The same extra can hold a LocalSongsObj instead. It is wrapped
								// into a SoundCloudObj so the rest of the method handles one type.
								LocalSongsObj localSong = (LocalSongsObj) bundle.getParcelable("musicmusiccutter_current_song_object");
								currentSongObj = new SoundCloudObj(localSong); 
							}
							//highlight the playing song when it differs from the last one received.
							if(currentSongObj != null){
								try {
									// Ids are compared as strings. While currentSong is null this
									// throws NullPointerException, and the catch below highlights
									// the song. A repeat of the same id only updates currentSong
									// and leaves the adapter alone.
									if(String.valueOf(currentSongObj.getId()).equalsIgnoreCase(String.valueOf(currentSong.getId()))){
										currentSong = currentSongObj;
									}else{
										adapter.highlightSong(currentSongObj);
										currentSong = currentSongObj;
									}
								} catch (NullPointerException e) {
									adapter.highlightSong(currentSongObj);
									currentSong = currentSongObj;
								}
							}
							break;
				default: 	break;
			}
		}
	}
}
