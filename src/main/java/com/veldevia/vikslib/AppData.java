/*
 * Fetches the house-ad list for the configured app and language through Volley, parses it, keeps
 * only the ads whose install prerequisite matches this device, and stores them in the shared
 * static gPromotedApps list. Once the list is filtered, each ad's thumbnail is prefetched through
 * Picasso, and then the optional listener is told the request finished.
 */
package com.veldevia.vikslib;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.veldevia.vikslib.fragments.RecommendedAppsFragment;
import com.veldevia.vikslib.model.HouseAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AppData {
    public static boolean DEBUG = false;
    /**
     * Each successful response replaces this with a new list; a failed request leaves the previous
     * contents as they were.
     */
    public static List<HouseAd> gPromotedApps = new ArrayList<>();
    public static String APP_LANGUAGE = "en";
    public static String APP_ID = "";

    /**
     * The URL uses APP_ID and APP_LANGUAGE as they are when this is called, so ViksLib.init must
     * run first. Otherwise the defaults "" and "en" are sent.
     */
    public static void retrieveHouseAds(final Context context, final RecommendedAppsFragment.OnRecommendedAppsFragmentInteractionListener listener) {
        // The GET has no body and the query is built by concatenation, so an APP_ID of "x" with
        // language "de" gives a URL ending in "appId=x&lang=de".
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, Constants.HOUSE_ADS_URL + APP_ID + "&lang=" + APP_LANGUAGE, null, new Response.Listener<JSONArray>() {

            public void onResponse(JSONArray response) {
                // The parser returns null on malformed JSON, which filterValidAds turns into an
                // empty list, so the listener is still notified.
                AppData.filterValidAds(context, JsonContentParser.parseHouseAds(response));
                // fetch only fills Picasso's cache, and it runs after filtering so that only ads
                // that will be shown are downloaded.
                AppData.warmupHouseAdIcons(context);
                if (listener != null) {
                    listener.onRecommendedAppsServerRequestCompleted();
                }
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "gzip");
                return headers;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(jsonArrayRequest);
    }

    private static void warmupHouseAdIcons(Context context) {
        if (gPromotedApps != null) {
            for (HouseAd houseAd : gPromotedApps) {
                if (houseAd.thumbnailUrl != null && !houseAd.thumbnailUrl.isEmpty()) {
                    Picasso.get().load(houseAd.thumbnailUrl).fetch();
                }
            }
        }
    }

    // prerequisites 1: show only if the app is not installed; 2: only if it is installed; otherwise always
    private static void filterValidAds(Context context, List<HouseAd> list) {
        // The reset comes first so that a null parse result clears any stale ads instead of
        // keeping them.
        gPromotedApps = new ArrayList<>();
        if (list == null) {
            return;
        }
        for (HouseAd houseAd : list) {
            if (houseAd.prerequisites == 1) {
                // The ad's androidAppId is used as a package name here.
                if (!checkIfAppInstalled(context, houseAd.androidAppId)) {
                    gPromotedApps.add(houseAd);
                }
            } else if (houseAd.prerequisites == 2) {
                if (checkIfAppInstalled(context, houseAd.androidAppId)) {
                    gPromotedApps.add(houseAd);
                }
            } else {
                gPromotedApps.add(houseAd);
            }
        }
    }

    private static boolean checkIfAppInstalled(Context context, String packageName) {
        // Only packages with a launch intent count as installed, so an installed app with no
        // launcher activity reads as not installed.
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }
}
