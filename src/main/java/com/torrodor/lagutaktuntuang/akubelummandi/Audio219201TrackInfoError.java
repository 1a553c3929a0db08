/*
 * Failure path of an Audio219201 track info lookup, run as a Runnable; the owner is the toast's
 * Context.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio219201TrackInfoError implements Runnable {

  final Audio219201 owner;

  Audio219201TrackInfoError(Audio219201 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

}
