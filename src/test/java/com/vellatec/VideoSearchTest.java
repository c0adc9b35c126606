package com.vellatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.vellatec.media.MusicUtils;
import com.vellatec.model.VideoObj;
import com.vellatec.stubs.NetworkStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mp3.downloader.musicmobile.R;

/** Video search in the Search tab, paging by token, and opening a video. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchTest {

	@Test
	public void videoResultsShowDetailsAndOpenTheVideo() throws Exception {
		SearchScreen screen = SearchScreen.open();
		// Spinner position 1 is Video. It is set before the query is submitted, so the search runs
		// on videos.
		screen.filter(1);
		screen.submit("lantern");
		screen.waitForRows(10);

		// row() scrolls row 7 into view first if it lies outside the visible rows.
		View row = screen.row(7);
		assertEquals("Lantern Shop Tour", SearchScreen.text(row, R.id.video_name_textView));
		// "62:03" is a length over an hour shown as minutes and seconds, with no hours field.
		assertEquals("62:03", SearchScreen.text(row, R.id.media_length_textview));
		ImageView thumbnail = (ImageView) row.findViewById(R.id.ic_video_imageView);
		// The thumbnail arrives asynchronously, so the test polls until a bitmap 64 pixels wide is
		// set.
		TestSupport.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 64);

		screen.tap(0);
		// The tap starts YoutubeActivity with the row's video id. Building that activity from the
		// same intent shows which watch URL its WebView loads.
		Intent open = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(YoutubeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("lantern-01", open.getStringExtra("VideoId"));
		YoutubeActivity youtube = Robolectric.buildActivity(YoutubeActivity.class, open).setup().get();
		WebView page = (WebView) ((ViewGroup) youtube.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost:8917/watch?v=lantern-01", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pagesFollowTheTokenUntilAPageHasNone() throws Exception {
		SearchScreen screen = SearchScreen.open();
		screen.filter(1);
		screen.submit("lantern");
		screen.waitForRows(10);
		// Scrolling to the footer asks for the next page. The first page has 10 rows and the
		// second brings the count to 20, so index 10 holds lantern-11.
		screen.scrollToEnd();
		screen.waitForRows(11);
		assertEquals(20, screen.rows());
		assertEquals("lantern-11", ((VideoObj) screen.list.getItemAtPosition(10)).getVideoId());

		// The third page brings only 5 more, ending at lantern-25. It carries no token, so the
		// footer is expected to read "no more".
		screen.scrollToEnd();
		screen.waitForRows(25);
		assertEquals(25, screen.rows());
		assertEquals("lantern-25", ((VideoObj) screen.list.getItemAtPosition(24)).getVideoId());
		assertTrue(screen.noMore());
	}

	@Test
	public void aSearchWithFewerHitsThanAPageShowsThemAllAndNoMore() throws Exception {
		SearchScreen screen = SearchScreen.open();
		screen.filter(1);
		screen.submit("harbor");
		// "harbor" gives 3 hits, fewer than a page of 10. The footer says "no more" at once and
		// the waiting indicator is gone.
		screen.waitForRows(3);
		assertTrue(screen.noMore());
		assertEquals(View.GONE, screen.root.findViewById(R.id.waitingresult).getVisibility());
	}

	@Test
	public void aThumbnailThatFailsReachesTheListenerOnceAsAnErrorOnTheMainThread() throws Exception {
		// The load of this thumbnail URL is expected to fail.
		NetworkStandIn.start();
		List<String> calls = new ArrayList<>();
		new MusicUtils().loadImageAsync(RuntimeEnvironment.getApplication(), 64, NetworkStandIn.BASE + "/vi/none/default.png",
				new MusicUtils.ImageListener() {
					public void onImageLoaded(Bitmap b) {
						calls.add("loaded");
					}

					public void onImageError(Exception e) {
						calls.add("error, main thread " + (Looper.myLooper() == Looper.getMainLooper()));
					}
				});
		// The test waits for the first call, then idles once more so any second, late call can
		// land. Then it asserts exactly one call: an error delivered on the main looper.
		TestSupport.waitFor(() -> !calls.isEmpty());
		TestSupport.idle();
		assertEquals(Arrays.asList("error, main thread true"), calls);
	}
}
