/*
 * StreamInfoTask calls it from onPostExecute, with the task's result cast to TrackInfo.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
