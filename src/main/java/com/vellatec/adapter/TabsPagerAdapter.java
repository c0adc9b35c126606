/*
 * Serves a fixed array of fragments as pager pages, titled from a parallel array of tab names.
 */
package com.vellatec.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {

	private String[] tabTitles;
	private Fragment[] fragments;

	public TabsPagerAdapter(FragmentManager fm, String[] tabs, Fragment[] fragments)
	{
		super(fm);
		tabTitles = tabs;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		System.out.println("tabs " + position);
		return fragments[position];
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return tabTitles[position];
	}

	@Override
	public int getCount() {
		// The count comes from the titles, so fragments must be at least as long, or getItem
		// throws ArrayIndexOutOfBoundsException.
		return tabTitles.length;
	}
}
