/*
 * Plain holder that StreamInfoTask fills from MediaMetadataRetriever.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * A track's tags as read from its file: artist, album and year (null when the file has none).
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
