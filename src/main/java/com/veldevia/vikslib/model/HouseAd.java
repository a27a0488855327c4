package com.veldevia.vikslib.model;

/**
 * One promoted app. Gson fills it from the house ads JSON by field name, through the no-argument
 * constructor, so an ad without localImageDrawable keeps -1 (no bundled drawable).
 */
public class HouseAd {
    public String appIdentifier;
    public String appName;
    public String description;
    public int localImageDrawable = -1;
    public String thumbnailUrl;
    public int prerequisites;
    public String androidAppId;
    public String targetUrl;
    public String androidTargetUrl;

    public HouseAd() {
    }

    public HouseAd(String appIdentifier, String appName, String description, int localImageDrawable) {
        this.appIdentifier = appIdentifier;
        this.appName = appName;
        this.description = description;
        this.localImageDrawable = localImageDrawable;
    }
}
