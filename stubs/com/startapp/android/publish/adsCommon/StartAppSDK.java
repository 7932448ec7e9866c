package com.startapp.android.publish.adsCommon;

import android.app.Activity;

/**
 * Stand-in for the StartApp ad service: initialisation does nothing, and no ads are shown.
 */
public class StartAppSDK {
	public static void init(Activity activity, String appId, boolean returnAds) {
	}
}
