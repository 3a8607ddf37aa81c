/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    private static final String PLAYER_TYPE_PREF_KEY = "player_type";

    /**
     * The player type is stored by name in the app's default preferences; STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored string must be an exact constant name; any other value makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE_PREF_KEY, PlayerType.STREAM.name()));
    }
}
