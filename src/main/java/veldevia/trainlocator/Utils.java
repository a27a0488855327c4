/*
 * Static helpers shared across the app: Chrome Custom Tabs detection, app-promotion checks, and
 * first-run and topic-subscription flags kept in the default SharedPreferences and cached in
 * static fields. It also holds a network check, browser and Twitter intents, and a locale switch.
 * The flag caches stick: once first run is seen as over, or subscription as done, the preferences
 * are no longer read for that flag for the rest of the process.
 */
package veldevia.trainlocator;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Browser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class Utils {
    private static final String CHROME_PACKAGE = "com.android.chrome";
    private static final String SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";
    /**
     * Null until the first check, then "yes" or "no" for the rest of the process.
     */
    private static String CUSTOM_TABS_SUPPORTED;
    private static boolean isTopicSubscriptionDone = false;
    private static boolean isFirstLaunch = true;

    /**
     * Asks whether the Chrome package provides the Custom Tabs service. Only the first call
     * queries the PackageManager.
     */
    static boolean isChromeCustomTabsSupported(Context context) {
        if (CUSTOM_TABS_SUPPORTED == null) {
            Intent serviceIntent = new Intent(SERVICE_ACTION);
            serviceIntent.setPackage(CHROME_PACKAGE);
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(serviceIntent, 0);
            if (resolveInfos != null && !resolveInfos.isEmpty()) {
                CUSTOM_TABS_SUPPORTED = "yes";
            } else {
                CUSTOM_TABS_SUPPORTED = "no";
            }
        }
        return CUSTOM_TABS_SUPPORTED.equals("yes");
    }

    /**
     * For "install", returns true only when the app has no launch intent, meaning it is not
     * installed. Every other action type returns false.
     */
    public static boolean checkPromotedAppPrerequisites(Context context, String appName, String actionType) {
        if (actionType.equals("install")) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appName);
            return (launchIntent == null);
        }
        return false;
    }

    /**
     * Opens appUrl only when the app is not installed. If the app is installed, or appName is
     * null, nothing happens.
     */
    static void handleAppPromotionClick(Context context, String appName, String appUrl) {
        if (appName != null) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appName);
            if (launchIntent == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(appUrl));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Only true is cached. While the flag is false, every call reads the preference again, which
     * defaults to false.
     */
    static boolean checkIfFirstTimeTopicsSubscribed(Context context) {
        if (!isTopicSubscriptionDone)
            isTopicSubscriptionDone = getBooleanPreference(context, "TrainLocatorTopicSubscriptionDone_v1", false);
        return isTopicSubscriptionDone;
    }

    static void setFirstTimeTopicSubscriptionPreferenceKey(Context context) {
        isTopicSubscriptionDone = true;
        addBooleanPreference(context, "TrainLocatorTopicSubscriptionDone_v1", true);
    }

    /**
     * The mirror of the topic flag: only false is cached, and a missing key reads as true.
     */
    static boolean checkIfFirstRun(Context context) {
        if (isFirstLaunch)
            isFirstLaunch = getBooleanPreference(context, "TrainLocatorFirstRun", true);
        return isFirstLaunch;
    }

    /**
     * Also stores the chosen language under "language_list", which loadAppPreferences later reads.
     */
    static void setFirstRunPreferenceKey(Context context, String language) {
        isFirstLaunch = false;
        addBooleanPreference(context, "TrainLocatorFirstRun", false);
        addPreference(context, "language_list", language);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void addPreference(Context context, String key, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a getPreference call right after sees the new value.
        editor.apply();
    }

    private static void addBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getPreference(Context context, String key, String defaultVal) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(key, defaultVal);
    }

    private static boolean getBooleanPreference(Context context, String key, boolean defaultVal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(key, defaultVal);
    }

    /**
     * A plain substring test that stops at the first hit. An empty list gives false.
     */
    static boolean checkIfStringContainsItemFromList(String str, List<String> list) {
        for (String item : list) {
            if (str.contains(item))
                return true;
        }
        return false;
    }

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which gives false
        // here.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    static void openBrowserIntent(Context context, String url, String type) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The id is the package name followed by the type suffix, so links opened with the
            // same type share one id. Browsers can use this id to reuse one window.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName() + type);
            // Any failure, including having no app to handle the URL, is swallowed and nothing
            // opens.
            context.startActivity(intent);
        } catch (Exception e) {
            // Do nothing
        }
    }

    static void loadAppPreferences(Context context) {
        // Falls back to "en" when no language has been saved yet.
        Constants.APP_LANGUAGE = getPreference(context, "language_list", "en");
    }

    /**
     * Sets the JVM default locale and updates the base context's resources, so only strings loaded
     * after this call use the new language.
     */
    static void loadLanguage(ContextWrapper context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getBaseContext().getResources().updateConfiguration(config,
                context.getBaseContext().getResources().getDisplayMetrics());
    }

    static void shareTwitter(Context context, String article) {
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.putExtra(Intent.EXTRA_TEXT, "This is a Test.");
        tweetIntent.setType("text/plain");
        PackageManager packManager = context.getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        boolean resolved = false;
        // Matches any package whose name starts with com.twitter.android and targets the first one
        // found explicitly. Otherwise it falls back to the web intent URL below.
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                tweetIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                resolved = true;
                break;
            }
        }
        if (resolved) {
            context.startActivity(tweetIntent);
        } else {
            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_TEXT, article);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://twitter.com/intent/tweet?text=" +
                    urlEncode(article)));
            context.startActivity(i);
        }
    }

    /**
     * UTF-8 is always supported, so the empty-string branch does not occur in practice. For
     * example, "a b&c" encodes to "a+b%26c".
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
