/*
 * Copies the debug flag, language and app ID into AppData's static fields.
 */
package com.veldevia.vikslib;

public class ViksLib {
    public static void init(boolean debug, String language, String appId) {
        AppData.DEBUG = debug;
        AppData.APP_LANGUAGE = language;
        AppData.APP_ID = appId;
    }
}
