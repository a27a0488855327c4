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
     * apply() writes in the background. A read straight after this call on the same preferences
     * still sees the new value.
     */
    static void addPreference(Context context, String str, String str2) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(str, str2);
        edit.apply();
    }

    private static void addBooleanPreference(Context context, String str, boolean z) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putBoolean(str, z);
        edit.apply();
    }

    /**
     * Returns str2 when the key is absent.
     */
    public static String getPreference(Context context, String str, String str2) {
        return getSharedPreferences(context).getString(str, str2);
    }

    private static boolean getBooleanPreference(Context context, String str, boolean z) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(str, z);
    }

    /**
     * This throws ActivityNotFoundException if nothing handles the VIEW intent. A non-Activity
     * context also needs FLAG_ACTIVITY_NEW_TASK.
     */
    public static void handleInstagramFollowButtonClick(Context context) {
        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://instagram.com/_u/exampleuser")));
    }
}
