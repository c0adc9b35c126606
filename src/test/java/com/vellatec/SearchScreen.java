package com.vellatec;

import static com.vellatec.TestSupport.idle;
import static com.vellatec.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellatec.stubs.NetworkStandIn;

import org.robolectric.Robolectric;

import mp3.downloader.musicmobile.R;

/** The Search tab of a started MainActivity, driven as a user drives it. */
final class SearchScreen {
	final MainActivity activity;
	final ViewPager pager;
	final View root;
	final ListView list;

	private SearchScreen(MainActivity activity) {
		this.activity = activity;
		pager = (ViewPager) activity.findViewById(R.id.songsplacepager);
		root = tab(0).getView();
		list = (ListView) root.findViewById(R.id.search_result_listView);
	}

	/**
	 * Starts the stand-in and the app, which opens on the Search tab, and waits for the start-up
	 * ad, so that its dialog cannot turn up in the middle of a test.
	 */
	static SearchScreen open() throws Exception {
		NetworkStandIn.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "com.vellatec.ads.receiver.DATAINTENT".equals(sent.getAction())));
		return new SearchScreen(activity);
	}

	/** The fragment of a pager tab (0 Search, 2 Library). */
	Fragment tab(int position) {
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	/** Types the query into the action bar's search box and submits it. */
	void submit(String query) {
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
		item.expandActionView();
		((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
		idle();
	}

	/** Picks a source in the spinner: 0 Music, 1 Video. */
	void filter(int position) {
		((Spinner) root.findViewById(R.id.filter_spinner)).setSelection(position);
		idle();
	}

	/** Result rows, without the footer. */
	int rows() {
		return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
	}

	void waitForRows(int count) throws Exception {
		waitFor(() -> rows() >= count);
	}

	/** Whether the footer says "no more". */
	boolean noMore() {
		return root.findViewById(R.id.nomore).getVisibility() == View.VISIBLE;
	}

	/** Scrolls until the last row and the footer are on screen. */
	void scrollToEnd() {
		list.setSelection(rows() - 1);
		idle();
	}

	/** The on-screen view of a result row, scrolled into view when it is not. */
	View row(int position) {
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			idle();
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	void tap(int position) {
		list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Opens the row's menu with its "more" button and taps the item with that title. */
	void rowMenu(int position, String title) {
		row(position).findViewById(R.id.more_menu_option_image).performClick();
		idle();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView();
		for (int i = 0; i < items.getCount(); i++) {
			if (String.valueOf(items.getItemAtPosition(i)).equals(title)) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
