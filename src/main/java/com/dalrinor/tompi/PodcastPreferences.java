/*
 * Reads the chosen player type from a private preferences file and falls back to streaming when no
 * type is stored.
 */
package com.dalrinor.tompi;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public class PodcastPreferences {

    private static final String PREFERENCES_NAME = "com.dalrinor.tompi.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * STREAM unless another type was stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text is not the exact name of a
        // PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
