/*
 * Builds a map from each Achievement's identifier string to its current progress. OnBoardReceiver
 * sends this map as the achievement restore payload.
 */
package com.sylato.fleksy.utils.onboarder;

import android.content.Context;

import com.sylato.fleksy.utils.unlock.Achievement;

import java.util.HashMap;

public final class SettingsMap {

    public static HashMap<String, Integer> buildSettingsMap(Context c) {
        HashMap<String, Integer> out = new HashMap<>();
        
        for (Achievement a : Achievement.values()) {
            out.put(c.getString(a.getIdentifierId()), a.getProgress(c));
        }

        return out;
    }
}
