package com.vellatec;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import mp3.downloader.musicmobile.R;

/**
 * The sort order of the Songs tab, stored in the default preferences as "prefSortingFrequency".
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
