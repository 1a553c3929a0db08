/*
 * Keeps one private instance, reachable as Holder.INSTANCE and built when Holder is first
 * initialised.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * App-wide singleton, created when the Application starts.
 */
final class StartupModule {

	/**
	 * Creates the instance on first use.
	 */
	static final class Holder {
		static final StartupModule INSTANCE = new StartupModule();
	}

	/**
	 * Private, so the instance in Holder is the only one.
	 */
	private StartupModule() {
	}
}
