/*
 * A Runnable for a failed track info lookup on an Audio219197 screen; the owner serves as the
 * toast's Context.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.widget.Toast;

/**
 * Lookup failure path: closes dialog 3 and shows a long toast.
 */
final class Audio219197TrackInfoError
implements Runnable {
	final Audio219197 owner;

	Audio219197TrackInfoError( Audio219197 owner ) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
