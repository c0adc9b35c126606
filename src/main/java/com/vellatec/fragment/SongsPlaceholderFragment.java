/*
 * Hosts five tab fragments in a ViewPager with a tab strip, and clears the search box whenever the
 * user switches tabs. The tab fragments are created once per instance. In onAttach they are
 * handed, with the tab titles from resources, to a pager adapter built on the child fragment
 * manager. onCreateView attaches that adapter and opens the tab chosen by the constructor. This
 * fragment also listens for page changes, and onPageSelected collapses the search action view
 * found in onCreateOptionsMenu.
 */
package com.vellatec.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.vellatec.adapter.TabsPagerAdapter;

import mp3.downloader.musicmobile.R;

/**
 * Hosts the song tabs in a view pager with a tab strip.
 */
@SuppressLint("ValidFragment")
public class SongsPlaceholderFragment extends Fragment implements ViewPager.OnPageChangeListener{
	
	private ViewPager viewPager;
	private TabsPagerAdapter pagerAdapter;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	
	private int startTab = 0;
	
	/**
	 * The array index is the tab index, so startTab refers to a position here, with the search
	 * fragment at 0.
	 */
	private Fragment[] fragments = new Fragment[] { new SearchFragment(),
			new SongsFragment(),
			new LibraryFragment(),
			new PlaylistsFragment(),
			new LibraryFragment2()};
	
	/** The system recreates the fragment through this one; the pager restores its own page. */
	public SongsPlaceholderFragment(){
	}
	
	/**
	 * Opens on the given tab index when the view is first created.
	 */
	public SongsPlaceholderFragment(int tab){
		System.out.println("SongsPlaceHolderFragment tab "+tab);
		startTab = tab;
	}
	
	public SongsPlaceholderFragment(String searchText){
		System.out.println("SongsPlaceHolderFragment tab "+0);
		startTab = 0;
		Bundle args = new Bundle();
		args.putString("searchText", searchText);
		// The text is passed to the search fragment as an argument, and tab 0 is opened so that
		// fragment is visible.
		fragments[0].setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_songsplaceholder, container, false);
		
		viewPager = (ViewPager) rootView.findViewById(R.id.songsplacepager);
		viewPager.setAdapter(pagerAdapter);
		// Called after setAdapter, because a pager without an adapter ignores the request.
		viewPager.setCurrentItem(startTab);
		
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
		tabs.setViewPager(viewPager);
		// Page changes reach this fragment through the tab strip, which passes them on.
		tabs.setOnPageChangeListener(this);
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(),
				activity.getResources().getStringArray(R.array.tab_list),
				fragments);
	}
	
	@Override
	public void onDetach() {
		pagerAdapter = null;
		super.onDetach();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (null != menu) {
			// Both fields stay null when the menu has no search item, and onPageSelected then does
			// nothing.
			searchMenuItem = menu.findItem(R.id.action_search);
			if (null != searchMenuItem) {
				searchView = (SearchView) MenuItemCompat
						.getActionView(searchMenuItem);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onPageSelected(int arg0) {
		if (null != searchMenuItem && null != searchView) {
			// Below Ice Cream Sandwich the support helper collapses the view; newer versions call
			// the item directly.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				MenuItemCompat.collapseActionView(searchMenuItem);
			else
				searchMenuItem.collapseActionView();
			// Clears the text without submitting it.
			searchView.setQuery("", false);
		}
	}
}
