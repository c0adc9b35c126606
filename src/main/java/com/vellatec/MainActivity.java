/*
 * Sets up the navigation drawer and handles its selections. Positions 5 and 6 start the media
 * scanner service and the settings screen, and any other position replaces the container with a
 * SongsPlaceholderFragment for that tab. On the very first launch, tracked by a PlayerPrefs flag,
 * it creates the two default playlists and restores songs from the XML backup before the layout is
 * inflated. An intent that carries "searchTxt" opens straight into a search fragment. A receiver
 * registered in onCreate and unregistered in onDestroy shows the ad that MusicUtils broadcasts.
 */
package com.vellatec;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.vellatec.database.MusicDatabase;
import com.vellatec.fragment.NavigationDrawerFragment;
import com.vellatec.fragment.SongsPlaceholderFragment;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.media.StorageHelper;
import com.vellatec.model.AdsObj;
import com.vellatec.parser.SongXmlHandler;
import com.vellatec.service.MediaScannerService;

import javax.xml.parsers.SAXParserFactory;

import mp3.downloader.musicmobile.R;

/**
 * Launcher screen: the drawer picks a tab of the song pager, "Scan media" or "Settings"; the
 * cutter bar and the bottom player bar sit under the pager.
 */
public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	private final String logTag = getClass().getSimpleName();
	private NavigationDrawerFragment drawerFragment;
	private PlayerPrefs prefs;
	/**
	 * Created together with the activity, so the same instance is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private AdsReceiver adsReceiver = new AdsReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before the first-start check, which reads and writes its keys.
		prefs = new PlayerPrefs(this);
		// The playlist ids must be stored before any list fragment reads them.
		if (prefs.getBoolean(prefs.firstStartKey, true)) {
			firstStart();
		}
		setContentView(R.layout.activity_main);
		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Null on a normal launch; in that case nothing is put in the container here.
		String searchTxt = getIntent().getStringExtra("searchTxt");
		if (searchTxt != null) {
			showFragment(new SongsPlaceholderFragment(searchTxt));
		}
		// Registered before broadcastAds is called, so the ad broadcast it sends can reach this
		// receiver.
		registerReceiver(adsReceiver, new IntentFilter("com.vellatec.ads.receiver.DATAINTENT"));
		new MusicUtils().broadcastAds(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(adsReceiver);
	}

	/**
	 * Creates the queue and favourites playlists and restores the downloaded and trimmed songs
	 * whose files are still on storage from the track XML backup.
	 */
	private void firstStart() {
		MusicDatabase database = new MusicDatabase(this);
		// insertPlaylist's returned row id is stored as a string: the Queue id under recentIdKey
		// and the Favorites id under favoriteIdKey.
		prefs.setString(prefs.recentIdKey, String.valueOf(database.insertPlaylist("Queue")));
		prefs.setString(prefs.favoriteIdKey, String.valueOf(database.insertPlaylist("Favorites")));
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SongXmlHandler handler = new SongXmlHandler(this);
			// getXmlFile writes an empty <Data/> root when the file is missing, so a fresh install
			// parses an empty document instead of failing to find the file.
			spf.newSAXParser().parse(new StorageHelper(this).getXmlFile(), handler);
			database.insertSongs(handler.getSongs(), 1);
		} catch (Exception e) {
			// A parse or database error is only logged. The playlists already exist and the flag
			// below is still cleared, so the restore is not tried again on a later launch.
			Log.e(logTag, String.valueOf(e));
		}
		prefs.setBoolean(prefs.firstStartKey, false);
	}

	@Override
	public void onNavigationItemSelected(int position) {
		// Positions 5 and 6 start the scanner service and the settings screen. Every other
		// position is passed as a tab index to SongsPlaceholderFragment.
		switch (position) {
		case 5:
			startService(new Intent(this, MediaScannerService.class));
			break;
		case 6:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			showFragment(new SongsPlaceholderFragment(position));
			break;
		}
	}

	private void showFragment(Fragment fragment) {
		// Uses replace, not add, so each selection leaves only one fragment in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.songs, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The clock item schedules the sleep timer through MusicUtils. Any other item goes to the
		// default handling.
		if (item.getItemId() == R.id.action_clock) {
			new MusicUtils().scheduleSleepTimer(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Shows the in-house ad that broadcastAds sends; a null ad shows nothing.
	private class AdsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final AdsObj ad = intent.getParcelableExtra("OBJECT.RECEIVE.ADS");
			if (ad == null) {
				return;
			}
			// Built on MainActivity.this rather than the receiver's context, because an
			// AlertDialog needs an activity window.
			new AlertDialog.Builder(MainActivity.this).setTitle(ad.getTitle()).setMessage(ad.getMessage())
					.setPositiveButton("Open", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An ACTION_VIEW intent with the ad's link hands the URI to whichever
							// app handles it.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLink())));
						}
					}).setNegativeButton("Close", null).show();
		}
	}
}
