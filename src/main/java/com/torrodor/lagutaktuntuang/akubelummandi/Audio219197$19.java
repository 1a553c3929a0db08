package com.torrodor.lagutaktuntuang.akubelummandi;

import android.widget.Toast;

/**
 * Lookup failure path: closes dialog 3 and shows a long toast.
 */
final class Audio219197$19
implements Runnable {
	final Audio219197 this$0;

	Audio219197$19( Audio219197 audio ) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
