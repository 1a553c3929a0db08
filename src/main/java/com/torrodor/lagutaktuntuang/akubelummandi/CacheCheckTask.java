/*
 * doInBackground fetches and parses the page and keeps the stream URL, and on failure the text and
 * the code, in fields that onPostExecute then reads to choose a recipient. The constructor decides
 * the recipient: the ResolveCallback when one was given, otherwise the StreamInfoResponse passed
 * to the superclass.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's "/7.html" page, whose body holds the
 * comma-separated current listeners, status, peak, max and unique listeners, bitrate and stream
 * title, into a ShoutcastMetadata. A page it can't read fails with code -1, a server it can't
 * reach with -2; a ResolveCallback then gets the stream's URL and the code.
 */
class CacheCheckTask extends TrackInfoTask {

    /** Receives the stream's status, or the failure, on the main thread. */
    interface ResolveCallback {
        void onMetadataResolved(ShoutcastMetadata metadata);

        void onResolveError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    private final ResolveCallback callback;
    private String url;
    private String errorText;
    private int errorCode;

    CacheCheckTask(StreamInfoTask.StreamInfoResponse response) {
        super(response);
        this.callback = null;
    }

    CacheCheckTask(ResolveCallback callback) {
        // Passing null to the superclass leaves response null, so onPostExecute must take the
        // callback branches for a task built this way.
        super(null);
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... urls) {
        url = (String) urls[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            // Keeps the stream's protocol, host and port but replaces its path and query with
            // /7.html; a URL with no port gives -1, for which the URL class uses the protocol's
            // default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            // The server sends the stream itself rather than the page to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // A non-200 answer is read from the error stream, which can be null; the loop then
                // reads nothing and the empty page fails below with -1.
                InputStream in = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connection and read failures, including timeouts and a malformed URL, give -2 with
            // the exception's text.
            return fail(String.valueOf(e), -2);
        }
        // Tags are searched in a lower-cased copy so that <BODY> also matches; the slice itself is
        // then taken from the original text.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The limit of 7 keeps commas in the title: for <body>3,1,10,100,5,128,Band, Live</body>
        // fields[6] is "Band, Live". The +6 skips the six characters of <body>.
        String[] fields = (start >= 0 && end > start) ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (fields.length < 7) {
            return fail(page, -1);
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any of the six numeric fields that isn't a plain integer fails the whole page with
            // -1.
            return fail(page, -1);
        }
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }

    /**
     * Returning null is how doInBackground signals failure to onPostExecute; the text and code are
     * kept in fields for it.
     */
    private Object fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(Object metadata) {
        if (metadata != null) {
            if (callback != null) {
                callback.onMetadataResolved((ShoutcastMetadata) metadata);
            } else {
                response.streamInfo((ShoutcastMetadata) metadata, false, url);
            }
        } else if (callback != null) {
            callback.onResolveError(url, errorCode);
        } else {
            // Without a callback the error code is dropped; the response gets only the raw text,
            // which is either the page or the exception text.
            response.error(errorText, null);
        }
    }
}
