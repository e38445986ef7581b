/*
 * Keeps string settings in one named, private SharedPreferences file that is looked up again from
 * the given Context on every call, so any Context of the app reaches the same values.
 */
package com.obvito.cornPdaWebC;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own saved settings (server address, user id).
 */
public class PreferenceManager {

    private static final String PREFERENCES_NAME = "cornPdaWebC";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setString(Context context, String key, String value) {
        // apply() writes to disk in the background, but a later getString in the same process
        // already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns "" when the key was never saved.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }
}
