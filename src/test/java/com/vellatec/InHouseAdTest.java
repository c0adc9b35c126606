/*
 * Checks the ad dialog MainActivity shows after start. It checks that the dialog carries the
 * title, message and Open button, and that Open starts a VIEW intent for the ad's link. It then
 * checks that a later ad broadcast leaves that same dialog on top.
 */
package com.vellatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.vellatec.stubs.NetworkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The in-house ad MainActivity fetches at start. */
@RunWith(RobolectricTestRunner.class)
public class InHouseAdTest {

	@Test
	public void firstAdIsShownAndOpensItsLink() throws Exception {
		// Started before the activity is built, since the ad is fetched during start-up and the
		// test waits for its dialog.
		NetworkStandIn.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fetch finishes off the main thread, so the dialog may not exist yet right after
		// setup.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Night Mode", shadowOf(ad).getTitle());
		assertEquals("Darker screens for late listening.", shadowOf(ad).getMessage());
		assertEquals("Open", ad.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's handler run on the main looper before the started activity is read.
		TestSupport.idle();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://localhost:8917/watch?v=lantern-01", open.getDataString());

		// broadcastAds sends no ad when the feed has none or cannot be read
		activity.sendBroadcast(new Intent("com.vellatec.ads.receiver.DATAINTENT"));
		TestSupport.idle();
		// assertSame proves no second dialog was created, not merely one with the same text.
		assertSame(ad, ShadowAlertDialog.getLatestAlertDialog());
	}
}
