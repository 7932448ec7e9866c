package com.startapp.android.publish.adsCommon;

import android.content.Context;

/**
 * Stand-in for the StartApp ad service: an interstitial ad that never loads or shows anything.
 */
public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public void loadAd() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}
}
