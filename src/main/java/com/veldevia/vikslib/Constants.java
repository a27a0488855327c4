/*
 * Server endpoints; HOUSE_ADS_URL expects the app ID appended directly.
 */
package com.veldevia.vikslib;

public class Constants {
    public static final String APP_REVIEW_URL = "https://houseads.example/api/submit/review";

    public static final String HOUSE_ADS_URL = "https://houseads.example/api/v2/ads?appId=";

}
