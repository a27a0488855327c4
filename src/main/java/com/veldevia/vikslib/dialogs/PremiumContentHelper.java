/*
 * Tracks premium content unlocked by watching a rewarded video ad, keyed by caller-chosen
 * activation keys. Each key maps to the time its reward was earned. The map is saved to default
 * shared preferences as Gson JSON and reloaded when the helper is built, dropping entries older
 * than 30 days. initializeRewardedAd must run before the dialog's watch button is used: it creates
 * the ad, loads it, and reloads it after each close. showPremiumContentDialog records the key that
 * a later onRewarded callback activates.
 */
package com.veldevia.vikslib.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldevia.vikslib.AppData;
import com.veldevia.vikslib.interfaces.PremiumContentEventHandler;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PremiumContentHelper {

    private Context mContext;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * A repeated reward for the same key overwrites its date and restarts its 30-day window.
     */
    private Map<String, Date> mRewardedVideoActivationDates = new HashMap<>();

    private final String PREF_KEY_REWARDED_VIDEO_ACTIVATIONS =  "RewardedVideoActivations";

    public PremiumContentHelper(Context context) {
        mContext = context;
        getRewardedVideoActivations();
    }

    public boolean isPremiumContentActivated(String activationKey) {
        if(mRewardedVideoActivationDates.containsKey(activationKey))
            return true;
        return false;
    }

    private void addActivation(String activationKey) {
        // An empty key is ignored, which covers a reward arriving before any dialog has set
        // mRewardKey.
        if(activationKey.isEmpty()) return;
        mRewardedVideoActivationDates.put(activationKey, new Date());
        saveRewardedVideoActivations();
    }

    private void saveRewardedVideoActivations() {
        Gson gson = new Gson();
        String json = gson.toJson(mRewardedVideoActivationDates);
        // The whole map is written each time, so entries pruned in memory at load also vanish from
        // storage on the next save.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_KEY_REWARDED_VIDEO_ACTIVATIONS, json).apply();
    }

    private void getRewardedVideoActivations() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String rewardedItemsJson = mPrefs.getString(PREF_KEY_REWARDED_VIDEO_ACTIVATIONS, null);
        if(rewardedItemsJson != null) {
            try {
                Type type = new TypeToken<Map<String, Date>>(){}.getType();
                mRewardedVideoActivationDates = new Gson().fromJson(rewardedItemsJson, type);
            }
            catch(Exception e) {}
        }
        // Filter out expired items
        Iterator<Map.Entry<String, Date>> iterator = mRewardedVideoActivationDates.entrySet().iterator();
        Date currentDate = new Date();
        while(iterator.hasNext()) {
            Map.Entry<String, Date> entry = iterator.next();
            // Pruning happens only here at construction. An activation that expires while the
            // helper is alive stays active until a new helper is built.
            if(isStartDateExpired(30, entry.getValue(), currentDate))
                iterator.remove();
        }
    }

    private boolean isStartDateExpired(long expiryDays, Date startDate, Date currentDate) {
        long milliSecondsOfDays = TimeUnit.DAYS.toMillis(expiryDays);
        // Expired once the current date is past the start date plus the expiry period
        if(currentDate.after(new Date(startDate.getTime() + milliSecondsOfDays)))
            return true;
        return false;
    }

    public void showPremiumContentDialog(String premiumKey) {
        mRewardKey = premiumKey;
        PremiumContentEventHandler handler = new PremiumContentEventHandler() {
            @Override
            public void onVideoWatchClicked() {
                // Without a loaded ad, the user only gets a toast. mRewardedVideoAd must already
                // exist here, which requires initializeRewardedAd to have run.
                if(mRewardedVideoAd.isLoaded())
                    mRewardedVideoAd.show();
                else
                    Toast.makeText(mContext, "Reward not loaded yet. Please try again!", Toast.LENGTH_SHORT).show();
            }
        };
        PremiumContentUnlockerDialog dialog
                = new PremiumContentUnlockerDialog(mContext, isPremiumContentActivated(premiumKey), handler);
        dialog.show();
    }

    /**
     * Holds the key from the latest showPremiumContentDialog call. onRewarded activates whichever
     * key is here when the reward arrives.
     */
    private String mRewardKey = "";

    public void initializeRewardedAd(final String adUnitId) {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // A fresh ad is loaded after each close, so the next watch request can be served.
                loadRewardedVideoAd(adUnitId);
            }

            @Override
            public void onRewarded(RewardItem reward) {
                addActivation(mRewardKey);
                Toast.makeText(mContext, "Premium content activated successfully!", Toast.LENGTH_SHORT).show();
                ((Activity)mContext).invalidateOptionsMenu();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        loadRewardedVideoAd(adUnitId);
    }

    private void loadRewardedVideoAd(String adUnitId) {
        if(AppData.DEBUG)
            adUnitId = "ca-app-pub-3940256099942544/5224354917";
        mRewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
    }
}
