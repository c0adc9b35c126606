// Stand-in for the StartApp ad SDK (not rebuilt here): only the member the app calls, doing nothing.
package com.startapp.android.publish;

import android.app.Activity;
import android.os.Bundle;

public class StartAppAd {

	/** Does nothing: no splash ad is shown. */
	public static void showSplash(Activity activity, Bundle savedInstanceState) {
	}
}
