package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not available here. It shows no ads: every call leaves the
 * screens as they are, so the ad container stays empty.
 */
final class AdManager {

	private AdManager() {
	}

	/** Called once when the app starts. */
	static void initialize() {
	}

	/** Called when a screen returns to the front. */
	static void refreshAds() {
	}

	/** Would place a banner in container, which may be null. */
	static void loadBanner(Activity activity, LinearLayout container) {
	}
}
