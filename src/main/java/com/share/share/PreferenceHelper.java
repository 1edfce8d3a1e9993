/*
 * Reads and writes string and long values in one private preferences file named by NAME, opening
 * it through the given Context on each call.
 */
package com.share.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置存取
 */
public class PreferenceHelper {
    private static final String NAME = "share";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static long getLong(Context context, String key) {
        return get(context).getLong(key, 0);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }
}
