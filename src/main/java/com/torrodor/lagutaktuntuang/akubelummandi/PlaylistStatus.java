/*
 * Names each state a playlist load, expansion or save can be in; since name() is what gets stored
 * and broadcast, renaming a constant changes that stored text.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Where a playlist manager's load, expand or save stands. Travels as name() in preferences and
 * broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVED,
    ERROR_SAVING
}
