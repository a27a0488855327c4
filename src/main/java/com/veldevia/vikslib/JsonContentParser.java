/*
 * Turns a JSON array into HouseAd objects with Gson and returns null instead of throwing on any
 * parse failure.
 */
package com.veldevia.vikslib;

import com.google.gson.Gson;
import com.veldevia.vikslib.model.HouseAd;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class JsonContentParser {
    public static List<HouseAd> parseHouseAds(JSONArray jsonArray) {
        try {
            // Arrays.asList gives a fixed-size list, so callers must copy it before adding.
            return Arrays.asList(new Gson().fromJson(jsonArray.toString(), HouseAd[].class));
        } catch (Exception exc) {
            return null;
        }
    }
}
