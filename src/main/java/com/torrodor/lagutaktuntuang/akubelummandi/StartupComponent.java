/*
 * Keeps one private instance, reachable as Holder.INSTANCE and built when Holder is first
 * initialised.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * App-wide singleton, created when the Application starts.
 */
final class StartupComponent {

	/**
	 * Creates the instance on first use.
	 */
	static final class Holder {
		static final StartupComponent INSTANCE = new StartupComponent();
	}

	/**
	 * Private, so the instance in Holder is the only one.
	 */
	private StartupComponent() {
	}
}
