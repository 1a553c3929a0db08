/*
 * Only one value exists, STREAM, so a lookup of this type can yield nothing else.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * How the audio screens play their tracks; read through PodcastPreferences.
 */
enum PlayerType {
    STREAM
}
