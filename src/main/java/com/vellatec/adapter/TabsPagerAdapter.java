package com.vellatec.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager over a fixed set of fragments with matching tab titles.
 */
public class TabsPagerAdapter extends FragmentStatePagerAdapter {

	private String[] tabTitles;
	private Fragment[] fragments;

	public TabsPagerAdapter(FragmentManager fm, String[] tabs, Fragment[] fragment_arr)
	{
		super(fm);
		tabTitles = tabs;
		fragments = fragment_arr;
	}

	@Override
	public Fragment getItem(int arg0) {
		System.out.println("tabs " + arg0);
		// Returns the stored instance rather than a new one.
		return fragments[arg0];
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return tabTitles[position];
	}

	@Override
	public int getCount() {
		// The count comes from the titles, so fragments must be at least as long as tabTitles.
		return tabTitles.length;
	}
}
