/*
 * Thin wrappers around the app's default SharedPreferences for writing and reading string and
 * boolean values, plus a helper that opens an Instagram profile through an ACTION_VIEW intent.
 */
package com.veldevia.vikslib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class ViksLibUtils {
    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Package-private, so only classes in this package can write string preferences.
     */
    static void addPreference(Context context, String key, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        edit.apply();
    }

    private static void addBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    private static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void handleInstagramFollowButtonClick(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in should be an Activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/exampleuser")));
    }
}
