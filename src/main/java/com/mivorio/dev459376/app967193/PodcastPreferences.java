/*
 * Shows the podcast settings screen built from its preference XML, and reads the chosen player
 * type back for other code.
 */
package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's preferences screen: how remote episodes play.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAYER_TYPE = "player_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The stored name is mapped with valueOf, and STREAM is used when nothing is stored. A stored
     * string that names no PlayerType makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
