/*
 * Each call looks up the file by name from the context. Each write uses commit, which writes to
 * disk before returning and so blocks the calling thread. Getters return the given default, or ""
 * for the three-argument getString, when the key is absent. A key stored with another type makes
 * the typed getter throw ClassCastException.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the private SharedPreferences file called name.
 */
public class SharedPrefUtils {

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String name, String key, String value) {
        // commit's success flag is ignored, so a failed write goes unreported.
        prefs(context, name).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String name, String key) {
        return getString(context, name, key, "");
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return prefs(context, name).getString(key, defValue);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        prefs(context, name).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return prefs(context, name).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        return prefs(context, name).getInt(key, defValue);
    }

    /**
     * keys[i] gets values[i], all in one commit.
     */
    public static void putStringArray(Context context, String name, String[] keys, String[] values) {
        SharedPreferences.Editor editor = prefs(context, name).edit();
        // values must be at least as long as keys, or the loop throws
        // ArrayIndexOutOfBoundsException before anything is committed. Extra values are ignored.
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.commit();
    }

    public static void putIntArray(Context context, String name, String[] keys, int[] values) {
        SharedPreferences.Editor editor = prefs(context, name).edit();
        // The same length rule as putStringArray applies, with ints.
        for (int i = 0; i < keys.length; i++) {
            editor.putInt(keys[i], values[i]);
        }
        editor.commit();
    }

    public static void remove(Context context, String name, String key) {
        prefs(context, name).edit().remove(key).commit();
    }

    /**
     * Every entry of the file, each value as text.
     */
    public static Map<String, String> getAll(Context context, String name) {
        Map<String, String> all = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs(context, name).getAll().entrySet()) {
            // Non-string values become their text: the int 3 gives "3", and true gives "true".
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }
}
