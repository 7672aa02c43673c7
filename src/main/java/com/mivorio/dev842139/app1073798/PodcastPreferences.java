package com.mivorio.dev842139.app1073798;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "PlayerType" (a PlayerType name), or STREAM when none is
     * stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String typeName = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        return typeName == null ? PlayerType.STREAM : PlayerType.fromTypeName(typeName);
    }
}
