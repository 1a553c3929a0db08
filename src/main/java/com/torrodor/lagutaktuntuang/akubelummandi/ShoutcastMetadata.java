/*
 * Plain holder for a stream's server status, plus one shared empty instance.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * A live stream's status as its SHOUTcast server reports it: status (0 offline, else online),
 * listeners, bitrate and the title now playing. empty() is the shared instance meaning "none".
 */
class ShoutcastMetadata {
    /**
     * Shared by every caller of empty(); its fields are not final, so writing to it changes what
     * all of those callers see.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Initialised so that getStreamTitle does not return null for a new instance.
     */
    String streamTitle = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
