// Stand-in for the StartApp ad SDK (not rebuilt here): only the member the app calls, doing nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

	/** Does nothing: no ads are initialised. An Activity is a Context, so both call forms land here. */
	public static void init(Context context, String developerId, String appId, boolean returnAds) {
	}
}
