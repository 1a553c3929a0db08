/*
 * Holds the StreamInfoResponse that subclasses share. The AsyncTask parameters are all Object, so
 * each subclass decides what its source and its result are.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info in the background for the track info dialog and
 * report to the screen on the main thread. Cancelling the task (the progress dialog's cancel)
 * drops the report.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
    /** The screen's callback in its StreamInfoResponse form, or null when it came in another form. */
    final StreamInfoTask.StreamInfoResponse response;

    /**
     * null is accepted; StreamInfoTask passes it when it reports through a TrackInfoCallback
     * instead.
     */
    TrackInfoTask(StreamInfoTask.StreamInfoResponse response) {
        this.response = response;
    }
}
