/*
 * Hosts one SongsFragment that gets this activity's intent extras unchanged as its arguments. The
 * action bar shows the "title" extra, and its Up arrow closes the screen.
 */
package com.vellatec;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.vellatec.fragment.SongsFragment;

import mp3.downloader.musicmobile.R;

/**
 * Shows the songs of one playlist ("SearchBy", "_id" and "title" extras) above the cutter and
 * bottom player bars.
 */
public class ListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		// A restored instance already has its fragment re-added by the fragment manager, so adding
		// it again here would stack a second copy in the container.
		if (savedInstanceState == null) {
			SongsFragment fragment = new SongsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this activity instead of opening a parent, which returns to the screen
			// that started it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
