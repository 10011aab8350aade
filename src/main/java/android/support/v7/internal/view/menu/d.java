package android.support.v7.internal.view.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preference helper under the name its callers use: a(...) reads and b(...) writes the default
 * SharedPreferences, the same file the settings screen writes.
 */
public final class d {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean a(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int a(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long a(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static String a(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void b(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void b(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void b(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void b(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
