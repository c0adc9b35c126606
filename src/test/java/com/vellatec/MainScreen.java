package com.vellatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.vellatec.stubs.NetworkStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mp3.downloader.musicmobile.R;

/**
 * The start command (README): launches MainActivity as the launcher does, against the network
 * stand-in, prints what the first screen shows and saves screenshots to target/main-screen.png
 * (first start: drawer and ad open) and target/main-screen-tabs.png (both closed).
 * Not a test: surefire's default includes skip it; run it with -Dtest=MainScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class MainScreen {

	@Test
	public void start() throws Exception {
		NetworkStandIn.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the ad is fetched on a worker thread; its broadcast arrives on the main looper
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.songsplacepager);
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
		}
		System.out.println("Tabs: " + tabs);
		ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			items.append(i == 0 ? "" : " | ").append(drawer.getAdapter().getItem(i));
		}
		System.out.println("Drawer: " + items);
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("Ad: " + (ad == null ? "none" : shadowOf(ad).getTitle() + " - " + shadowOf(ad).getMessage()));

		View root = activity.getWindow().getDecorView().getRootView();
		save(root, ad == null ? null : ad.getWindow().getDecorView(), "target/main-screen.png");
		// then as it looks with the ad closed and the drawer shut: the tabs and the bottom bar
		if (ad != null) {
			ad.dismiss();
		}
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		save(root, null, "target/main-screen-tabs.png");
	}

	// draws the activity and, centred over it, a dialog's window
	private static void save(View root, View dialog, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		File out = new File(name);
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
