/*
 * Both feature switches delegate to isEnabled, which always returns true, so changing that one
 * method turns caching and auto-download off together.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * The app's caching settings: caching is on, and downloads left queued are resumed.
 */
final class AutoSettings {

	private AutoSettings() {
	}

	static boolean isEnabled() {
		return true;
	}

	static boolean isCachingEnabled() {
		return isEnabled();
	}

	static boolean isAutoDownloadEnabled() {
		return isEnabled();
	}
}
