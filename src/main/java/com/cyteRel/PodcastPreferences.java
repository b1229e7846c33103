/*
 * Reads player_type from the default preferences as a PlayerType name, STREAM when unset; an
 * unknown name throws IllegalArgumentException.
 */
package com.cyteRel;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
