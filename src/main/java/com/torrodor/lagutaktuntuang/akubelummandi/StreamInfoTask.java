/*
 * Fetches a remote file's artist, album and year in the background with MediaMetadataRetriever and
 * reports the result on the main thread. Which constructor ran decides how the result is reported:
 * the TrackInfoCallback one sets callback and leaves response null, and the StreamInfoResponse one
 * does the reverse. doInBackground records errorText on failure and onPostExecute reads it.
 * AsyncTask always runs onPostExecute after the background step, so the text is already set when
 * it is read.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags (artist, album, year) into a TrackInfo. A TrackInfoCallback gets the
 * TrackInfo, or null on failure; a StreamInfoResponse gets streamInfo without stream metadata, or
 * error with the failure's text.
 */
class StreamInfoTask extends TrackInfoTask {

    /** The screens' callback for all three lookups. */
    interface StreamInfoResponse {
        void error(String error, UseInfo useInfo);

        void error(String error, UseInfo useInfo, String html, int certainPercentage, String siteType);

        void streamInfo(ShoutcastMetadata metadata, boolean isPls, String logMessage);

        void streamInfo(ShoutcastMetadata metadata, boolean isPls, String logMessage, String html, int certainPercentage, String siteType);

        void isCached(UseInfo useInfo, String url);

        void isCached(UseInfo useInfo, String url, String html, int certainPercentage, String siteType);
    }

    /**
     * Null when the task reports through the inherited response.
     */
    private final TrackInfoCallback callback;
    /** Why the tags could not be read; null until a failure. */
    private String errorText;

    StreamInfoTask(StreamInfoResponse response) {
        super(response);
        this.callback = null;
    }

    StreamInfoTask(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    /** Points the retriever at the source the task was started with: here a URL. */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // The source must be a String URL; anything else throws ClassCastException, which
        // doInBackground catches as a RuntimeException. The empty header map adds no request
        // headers.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected Object doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used.
            setDataSource(retriever, sources[0]);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return trackInfo;
        } catch (IOException | RuntimeException e) {
            // Kept for onPostExecute, which passes it to response.error.
            errorText = e.toString();
            return null;
        } finally {
            try {
                // Runs on both success and failure, so the retriever is released either way.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(Object trackInfo) {
        if (callback != null) {
            callback.onTrackInfoReceived((TrackInfo) trackInfo);
        } else if (trackInfo != null) {
            // The tags are read but not passed on; the response only learns that the lookup
            // worked, with empty metadata and isPls false.
            response.streamInfo(ShoutcastMetadata.empty(), false, "");
        } else {
            response.error(errorText, null);
        }
    }
}
