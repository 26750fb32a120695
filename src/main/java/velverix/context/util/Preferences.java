/*
 * Stores and reads SDK settings by key in one private SharedPreferences file, fetched from the
 * given Context on each call. Writers use apply(), so the new value is seen by readers in the same
 * process at once while the disk write runs in the background.
 */
package velverix.context.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings, all in one SharedPreferences file.
 * Defaults: "" for strings, false for booleans, -1 for ints.
 */
public class Preferences {

    private static final String FILE_NAME = "velverix_prefs";

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE makes the file readable only by the host app itself.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * Lets the caller choose what a missing key reads as, as RuleEngine does with true for
     * "ruleallowedstate".
     */
    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(String key, Context context) {
        return prefs(context).getInt(key, -1);
    }
}
