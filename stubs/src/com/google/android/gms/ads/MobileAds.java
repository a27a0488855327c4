// Stand-in for Google Mobile Ads' MobileAds: hands out one RewardedVideoAd per Context.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives each Context one shared RewardedVideoAd, created on first request and kept in a map whose
 * keys are held weakly.
 */
public final class MobileAds {
    private static final Map<Context, RewardedVideoAd> REWARDED = new WeakHashMap<>();

    private MobileAds() {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        RewardedVideoAd ad = REWARDED.get(context);
        if (ad == null) {
            ad = new RewardedVideoAd();
            REWARDED.put(context, ad);
        }
        return ad;
    }
}
