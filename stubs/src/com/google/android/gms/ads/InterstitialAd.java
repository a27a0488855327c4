// Stand-in for Google Mobile Ads' InterstitialAd: there is no ad server here, so it never loads
// and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Nothing loads: there is no ad server.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Never loaded, so nothing to show.
    }
}
