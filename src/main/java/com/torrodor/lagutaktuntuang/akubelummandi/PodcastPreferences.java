/*
 * Turns the stored player_type string into a PlayerType, so that no bad stored value reaches
 * callers.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /**
     * Only static helpers; no instances.
     */
    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none or an unknown one is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf throws IllegalArgumentException for any name with no matching constant, and
            // the catch maps that case to STREAM.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
