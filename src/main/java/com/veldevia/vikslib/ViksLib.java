package com.veldevia.vikslib;

public class ViksLib {
    /**
     * The arguments are, in order: the debug flag, the language code and the app id. Call this
     * before AppData.retrieveHouseAds.
     */
    public static void init(boolean z, String str, String str2) {
        AppData.DEBUG = z;
        AppData.APP_LANGUAGE = str;
        AppData.APP_ID = str2;
    }
}
