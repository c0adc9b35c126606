/*
 * Searches online for music or videos and shows the results in one paged list, with a spinner
 * choosing the source. A submitted query resets both adapters and the paging state, then
 * loadResults fetches a page; the scroll listener asks for further pages while the list end is
 * visible and the loading flag is clear. Music pages come from one request stepped by an offset;
 * video pages need a search for ids and a second request for details, paged by a token. Tapping a
 * music row saves the results, fills the recent playlist and starts PlayerService, while a video
 * row opens YoutubeActivity. A receiver registered while resumed highlights the song the service
 * reports.
 */
package com.vellatec.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.vellatec.YoutubeActivity;
import com.vellatec.adapter.DownloadsAdapter;
import com.vellatec.adapter.VideoAdapter;
import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.MusicUtils.ResultListener;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.model.VideoObj;
import com.vellatec.service.PlayerService;

import java.util.ArrayList;
import java.util.List;

import mp3.downloader.musicmobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements View.OnClickListener{

    private MenuItem mSearchItem;

	private SearchView mSearchView;

	private String logTag = getClass().getSimpleName();

	private ListView resultListView;

	private DownloadsAdapter songAdapter;
	
    private VideoAdapter videoAdapter;

	private View waitingView,footerView;

	private Button startSearchButton,startRateButton;

	private LinearLayout firstLoadLayout,resultLayout;

	/**
	 * Null until a submit or the searchText argument sets it and again after onDetach; while it is
	 * null no page is ever requested.
	 */
	private String searchQuery=null;

	private Spinner filterSpinner;

	/**
	 * The listeners and loadResults compare the selected entry's text with these, ignoring case,
	 * to pick the music or the video path.
	 */
	private String[] filterOptions=new String[]{"Music","Video"};

	private MusicUtils networkHelper=new MusicUtils();

	/**
	 * Set by loadResults before each request; onScroll requests nothing while it is true.
	 */
	private boolean loading=false;

	/**
	 * Music paging position: 0 for each new query, raised by 10 after each music page that passes
	 * the total_results check.
	 */
	private int offset=0;

	private MusicDatabase musicDatabase;
	
	private PlayerPrefs preferences;
	
	/**
	 * Token from the last video search reply; null asks for the first page of a query.
	 */
	private String nextPageToken=null;
	
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// Offline, no request is made: a toast shows, scroll loading stops and both footer
			// labels are hidden.
			if(networkHelper.isNetworkAvailable(getActivity())){
			
			// the end of the list is visible: load the next page
			int lastInScreen = firstVisibleItem + visibleItemCount;
			// onScroll fires repeatedly while the last row stays visible, so the loading flag
			// keeps only one page request in flight. A parsed page or a failure clears it; a
			// failure and the "no more" branch also drop this listener, so no further page is
			// requested until a filter change or a new query.
			if((lastInScreen == totalItemCount)&&!(loading)){
				
				Log.i(logTag, "load more");
				
				if (searchQuery!=null)
					loadResults(searchQuery);
				
				
			}
			
			}
			
			else {
				
				Toast.makeText(getActivity(), R.string.errorinterent, Toast.LENGTH_SHORT).show();
				resultListView.setOnScrollListener(null);
				footerView.findViewById(R.id.loadmore).setVisibility(View.INVISIBLE);
				footerView.findViewById(R.id.nomore).setVisibility(View.INVISIBLE);
				
			}

		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			
			if(networkHelper.isNetworkAvailable(getActivity())){
				
				// The adapter read here matches the list because filterListener swaps the list's
				// adapter whenever the spinner changes.
				if (filterSpinner.getSelectedItem().toString().equalsIgnoreCase("Music")){
					
					System.err.println("songAdapter "+songAdapter.getItem(position));
					
					// Every loaded result is stored, and the recent playlist is replaced by the
					// same list, so the index sent to the service selects the tapped track.
					musicDatabase.insertSongs(songAdapter.getItems(),2);
					
					// toSongs compiles only because SoundCloudObj is a SongsObj; parseLong throws
					// if the stored recent id is not a number.
					musicDatabase.replacePlaylistSongs(Long.parseLong(preferences.getString(preferences.recentIdKey)), toSongs(songAdapter.getItems()));
					
					Intent startService = new Intent(getActivity(),PlayerService.class);
					startService.putExtra("Key", "playsong");
					startService.putExtra("isProgressable", false);
					startService.putExtra("index", position);
					
					getActivity().startService(startService);
				}
					
			
				
				else if (filterSpinner.getSelectedItem().toString().equalsIgnoreCase("Video")){
					
					System.err.println("videoAdapter "+videoAdapter.getItem(position));
					
					Intent youtube = new Intent(getActivity(), YoutubeActivity.class);
					// Only the row's video id is passed on, under the VideoId extra.
					youtube.putExtra("VideoId", videoAdapter.getItem(position).getVideoId());
					startActivity(youtube);
									
				}
				
			}
			
			else {
				
				Toast.makeText(getActivity(), R.string.errorinterent, Toast.LENGTH_SHORT).show();
				
			}
			
			
		}

	};
	
	
	private AdapterView.OnItemSelectedListener filterListener=new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			System.out.println(filterOptions[position]);
			
			// Each adapter keeps its own rows, so switching filters appends the next page to
			// whatever that adapter already held. The list follows the spinner even offline, so a
			// later tap reads the adapter that the list shows.
			if(filterOptions[position].equalsIgnoreCase("Music")){
				resultListView.setAdapter(songAdapter);
			}

			else if(filterOptions[position].equalsIgnoreCase("Video")){
				resultListView.setAdapter(videoAdapter);
			}
			
			// With a network, the waiting view covers the list and the footer is reset to load
			// more; putting the scroll listener back undoes any earlier removal by a failure or a
			// last page.
			if(networkHelper.isNetworkAvailable(getActivity())){
				
				waitingView.setVisibility(View.VISIBLE);
				resultListView.setVisibility(View.GONE);
				footerView.findViewById(R.id.loadmore).setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.nomore).setVisibility(View.INVISIBLE);
				
				// While no query exists, a filter change only swaps the adapter and shows the
				// waiting view.
				if(searchQuery!=null)
					loadResults(searchQuery); 
				
				resultListView.setOnScrollListener(scrollListener);
				
			}
			
			else {
				
				Toast.makeText(getActivity(), R.string.errorinterent, Toast.LENGTH_SHORT).show();
				
				
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			
			if(networkHelper.isNetworkAvailable(getActivity()))
			{
				Toast.makeText(getActivity(), "fragment "+query, Toast.LENGTH_SHORT).show();
				mSearchView.clearFocus();
				searchQuery=query;

				resultLayout.setVisibility(View.VISIBLE);
				firstLoadLayout.setVisibility(View.GONE);
				
				// New adapters drop the previous query's rows; replies still on the way for the
				// old query then fail the identity checks in loadResults and are ignored.
				songAdapter=new DownloadsAdapter(getActivity(), R.layout.search_songs_list_item, new ArrayList<SoundCloudObj>());
				songAdapter.notifyDataSetChanged();
				
				videoAdapter=new VideoAdapter(getActivity(), R.layout.video_list_item, new ArrayList<VideoObj>());
				videoAdapter.notifyDataSetChanged();
				// Both paging states restart, so the first page of either source is requested
				// again.
				offset=0;
				nextPageToken=null;

				waitingView.setVisibility(View.VISIBLE);
				resultListView.setVisibility(View.GONE);
				footerView.findViewById(R.id.loadmore).setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.nomore).setVisibility(View.INVISIBLE);
				if(filterSpinner.getSelectedItem().toString().equalsIgnoreCase("Music")){
					resultListView.setAdapter(songAdapter);
				}

				else if (filterSpinner.getSelectedItem().toString().equalsIgnoreCase("Video")){

					resultListView.setAdapter(videoAdapter);
				}
				
				// The first page is requested before the scroll listener is attached; loading is
				// already true when onScroll next fires, which keeps it from sending a second
				// request.
				loadResults(query);
				resultListView.setOnScrollListener(scrollListener);

			}
			else {
				
				// Offline, a dialog offers the wireless settings through its first button, while
				// the second only dismisses it.
				networkHelper.showNetworkDialog(getActivity(), getString(R.string.nointernet), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
			}

			// Returning true tells SearchView the submit has been handled, so it runs no default
			// action.
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Returning false leaves typing to SearchView's default handling; nothing is searched
			// until submit.
			return false;
		}
	};

	/**
	 * The same action string that LibraryFragment listens for, so both receive the service's
	 * player broadcasts.
	 */
	private IntentFilter playerFilter = new IntentFilter("musicmusiccutter_action_for_service_activity");
	
	private SearchPlayerReceiver playerReceiver = new SearchPlayerReceiver();

	/**
	 * Last SoundCloud song reported as current, compared by id in the receiver.
	 */
	private SoundCloudObj currentSong = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
	        
	        firstLoadLayout=(LinearLayout)rootView.findViewById(R.id.first_load);
	        resultLayout=(LinearLayout)rootView.findViewById(R.id.result_layout);
	        
	        startSearchButton=(Button)rootView.findViewById(R.id.startsearch);
	        startSearchButton.setOnClickListener(this);
	        
	        startRateButton=(Button)rootView.findViewById(R.id.startrate); 
	        startRateButton.setOnClickListener(this);
	        
	        waitingView=rootView.findViewById(R.id.waitingresult);
	        resultListView=(ListView)rootView.findViewById(R.id.search_result_listView);
	        resultListView.setOnItemClickListener(itemClickListener);
	        
	        // Empty adapters exist from view creation, so clicks, filter changes and the receiver
	        // have adapters to use before any query.
	        songAdapter=new DownloadsAdapter(getActivity(), R.layout.search_songs_list_item, new ArrayList<SoundCloudObj>());
	        videoAdapter=new VideoAdapter(getActivity(), R.layout.video_list_item, new ArrayList<VideoObj>());
	        
	        
	        filterSpinner=(Spinner)rootView.findViewById(R.id.filter_spinner);
	        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, filterOptions);
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        filterSpinner.setAdapter(dataAdapter);
	        filterSpinner.setOnItemSelectedListener(filterListener);
	        
	        LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        footerView = mInflater.inflate(R.layout.footer_view, resultListView, false);
	        // The footer carries no data and is not selectable; it still counts in onScroll's
	        // totalItemCount.
	        resultListView.addFooterView(footerView,null,false);
	        
	        
	        Bundle args = getArguments();
            if (args!=null) {
                 if (args.containsKey("searchText")) {
                     // The argument's query is stored before the spinner reports its selection, so
                     // filterListener can start the first load for it.
                     searchQuery = args.getString("searchText"); 
                     filterSpinner.setSelection(0);
                     resultLayout.setVisibility(View.VISIBLE);
            	     firstLoadLayout.setVisibility(View.GONE);
                 }
            }
	    
           return rootView;
	        
	    }
	 
	 /**
	  * Copies into a new list typed as SongsObj, the element type replacePlaylistSongs takes.
	  */
	 private List<SongsObj> toSongs(List<SoundCloudObj> objs){
		 List<SongsObj> songs = new ArrayList<SongsObj>();
		 songs.addAll(objs);
		 return songs;
	 }
	 
	 /**
	  * Requests one more page for the selected source and appends it to that source's adapter.
	  * loading is set before the request and cleared after a parsed page or a failure. A reply
	  * that arrives after a new query has replaced the adapters belongs to the old query and is
	  * dropped.
	  */
	 private void loadResults(final String query){
		 
		 System.err.println("UpdateList........................");
		
		 loading=true;
		 // The callbacks compare these captures with the fields; a submit in between installs new
		 // adapters, so the comparison fails and the reply is dropped.
		 final DownloadsAdapter songs=songAdapter;
		 final VideoAdapter videos=videoAdapter;
		
		 // Music pages are addressed by offset, video pages by nextPageToken; the selected entry
		 // picks one request.
		 if (filterSpinner.getSelectedItem().toString().equalsIgnoreCase("Music")){
	        	
			 networkHelper.searchSoundCloud(getActivity(), query, offset, new ResultListener() {
				
				@Override
				public void onSuccess(Object result) {
					
					Log.e(logTag, String.valueOf(result));
					
					if (songs!=songAdapter)
						return;
					
					waitingView.setVisibility(View.GONE);
					resultListView.setVisibility(View.VISIBLE);
					
					try {
						
						JSONObject reply=new JSONObject(String.valueOf(result));
						
						// total_results must exceed offset: with a total of 25, pages load at
						// offsets 0, 10 and 20, and at 30 the footer turns to no more.
						if(reply.getInt("total_results")>offset){
							
							JSONArray arr=reply.getJSONArray("collection");
							
							for (int i = 0; i < arr.length(); i++) {
								
								SoundCloudObj item=new SoundCloudObj(arr.getJSONObject(i));
								
								System.out.println(item);
								
								// Results without a path are skipped, so a page can add fewer rows
								// than the reply held.
								if(item.getPath()!=null)
								songAdapter.add(item);
								
							}
							
							songAdapter.notifyDataSetChanged();
							
							loading=false;
							
							// The step is 10 whatever number of rows were added.
							offset=offset+10;
							
						}
						
						else {
							
							footerView.findViewById(R.id.loadmore).setVisibility(View.INVISIBLE);
							footerView.findViewById(R.id.nomore).setVisibility(View.VISIBLE);
							
							// Without a listener no further page is asked for, until a filter
							// change or a new query attaches it again.
							resultListView.setOnScrollListener(null);
							
						}
						
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(Exception e) {
					
					if (songs==songAdapter)
						loadFailed(e);
					
				}
			});
			 	
			 		
		        }
		        
		        if (filterSpinner.getSelectedItem().toString().equalsIgnoreCase("Video")){
             
		        	
		        	networkHelper.searchVideos(getActivity(), query, nextPageToken, new ResultListener(){

						@Override
						public void onSuccess(Object result) {
							
							Log.e(logTag, String.valueOf(result));
							
							if (videos!=videoAdapter)
								return;
							
							try {
								JSONObject reply=new JSONObject(String.valueOf(result));
								
								// Every response's items are added. A response without
								// nextPageToken is the last page: the footer switches to
								// "no more", and scroll loading stops.
								if (reply.has("pageInfo")&&reply.has("nextPageToken")){
									
									nextPageToken=reply.getString("nextPageToken");
									
								}
								
								else {
									
									// The waiting view is hidden here only on the last page;
									// otherwise the details reply hides it.
									waitingView.setVisibility(View.GONE);
									resultListView.setVisibility(View.VISIBLE);
									
									footerView.findViewById(R.id.loadmore).setVisibility(View.INVISIBLE);
									footerView.findViewById(R.id.nomore).setVisibility(View.VISIBLE);
									
									resultListView.setOnScrollListener(null);
									
								}
								
									ArrayList<String> ids = new ArrayList<String>();
									
									try {
										JSONArray arr=reply.getJSONArray("items");
										for (int i = 0; i < arr.length(); i++) {
											
											JSONObject obj = arr.getJSONObject(i);
											
											JSONObject id=obj.getJSONObject("id");
											
											// A JSONException here ends the loop at that item; ids
											// gathered before it are still sent.
											ids.add(id.getString("videoId"));
											
											}
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									// the search only returns ids, the details come from a second request
									if (ids.size()>0)
									
									networkHelper.fetchVideoDetails(getActivity(), TextUtils.join(",", ids), new ResultListener() {
										
										@Override
										public void onSuccess(Object result) {
											
											// Checked again because this reply can arrive after a
											// newer query has replaced the adapters.
											if (videos!=videoAdapter)
												return;
											
											waitingView.setVisibility(View.GONE);
											resultListView.setVisibility(View.VISIBLE);
											
											try {
												
												JSONObject reply=new JSONObject(String.valueOf(result));
												
												JSONArray arr=reply.getJSONArray("items");
												
												for (int i = 0; i < arr.length(); i++) {
													
													VideoObj item=new VideoObj(arr.getJSONObject(i));
													
													videoAdapter.add(item);
													
												}
												
												videoAdapter.notifyDataSetChanged();
												
												// For videos, loading clears only once the detail
												// rows are added.
												loading=false;
												
												
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										
										@Override
										public void onFailure(Exception e) {
											
											if (videos==videoAdapter)
												loadFailed(e);
										}
									});
									
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(Exception e) {
							
							if (videos==videoAdapter)
								loadFailed(e);
							
						}
					});
		        	
 			
		        }
		 
	 }
	 
	 /**
	  * A failed page request: the waiting view and "load more" go, a toast tells the user, and
	  * scroll loading stops, as offline, until a filter change or a new query.
	  */
	 private void loadFailed(Exception e){
		 // loading is cleared so that, after a filter change or new query reattaches the listener,
		 // scrolling can request again.
		 Log.e(logTag, String.valueOf(e));
		 waitingView.setVisibility(View.GONE);
		 resultListView.setVisibility(View.VISIBLE);
		 footerView.findViewById(R.id.loadmore).setVisibility(View.INVISIBLE);
		 resultListView.setOnScrollListener(null);
		 loading=false;
		 Toast.makeText(getActivity(), R.string.errorinterent, Toast.LENGTH_SHORT).show();
	 }
	 
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 
		super.onCreateOptionsMenu(menu, inflater);

	    if (menu != null)
		{
			mSearchItem = menu.findItem(R.id.action_search);

			try
			{
				// getActionView can yield null, which the check below handles by leaving the hint
				// and listener unset.
				mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			if (mSearchView != null)
			{				
				mSearchView.setQueryHint("Song Titles....");			
				// Submissions from this view reach queryListener, which starts each new search.
				mSearchView.setOnQueryTextListener(queryListener);
			}
		}
		
	 }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		musicDatabase=new MusicDatabase(activity);
		preferences = new PlayerPrefs(activity);
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		// A later attach starts with no query, so onResume shows the first-load layout unless
		// arguments set one again.
		searchQuery = null;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.startsearch:
			
			// Both come from onCreateOptionsMenu; before that menu exists the button does nothing.
			if(mSearchItem!=null&&mSearchView!=null){
				
				// Below API 14 the compat helper expands the action view; @TargetApi covers
				// the direct call in the else branch.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					MenuItemCompat.expandActionView(mSearchItem);
				else
					mSearchItem.expandActionView();
				// The query is cleared without submitting, so no search starts.
				mSearchView.setQuery("", false);
			}
			
			break;
			
		case R.id.startrate:
			
			try {
	             // The store app is tried first; if no activity handles the market URI, the web
	             // page is opened instead.
	             startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mp3.downloader.musicmobile")));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=mp3.downloader.musicmobile")));
			}
			break;

		default:
			break;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, keeping the pair balanced across pauses.
		getActivity().registerReceiver(playerReceiver, playerFilter);
		
		// The first-load layout is the default; a stored query switches back to the results
		// layout.
		firstLoadLayout.setVisibility(View.VISIBLE);
		resultLayout.setVisibility(View.GONE);
		
		if (searchQuery != null) {
			resultLayout.setVisibility(View.VISIBLE);
			firstLoadLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(playerReceiver);
	}
	
	private class SearchPlayerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle bundle = intent.getExtras();
			
			int flag = bundle.getInt("musicmusiccutter_my_play_service_flag");

			switch (flag) {

			case 4:
				
				// Highlights only while the music results are shown and the parcelable is a
				// SoundCloudObj; other types are ignored.
				if (filterSpinner.getSelectedItem().toString().equalsIgnoreCase("Music")){
					
					if (bundle.getParcelable("musicmusiccutter_current_song_object") instanceof SoundCloudObj){
						
						SoundCloudObj currentSongObj = (SoundCloudObj) bundle.getParcelable("musicmusiccutter_current_song_object");
						
						if (currentSongObj !=null ) {
							
							// currentSong is null until the first song arrives
							try {
								// Ids are compared as strings ignoring case, so a repeated report
								// of the same song does not highlight it again.
								if(!String.valueOf(currentSongObj.getId()).equalsIgnoreCase(String.valueOf(currentSong.getId()))){
									
									songAdapter.highlightItem(currentSongObj);
									
									currentSong=currentSongObj;
								}
								
								else {
									
									currentSong=currentSongObj;
									
								}
							} catch (NullPointerException e) {
								songAdapter.highlightItem(currentSongObj);
								currentSong=currentSongObj;
							}
							
						}
						
					}
					
				}
					
				
			// Case 4 runs on into this branch, which only breaks.
			default:
				break;
			}
		}
	}

}
