// Stand-in for Google Mobile Ads' RewardedVideoAd: there is no ad server here, so loadAd reports
// "no fill"; only a test's call to loadForTest makes an ad load, and show() then plays it through.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private RewardItem loadedReward;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        RewardedVideoAdListener l = listener;
        if (l != null) {
            l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /**
     * Only a test's own call makes an ad load here; there is no ad server.
     */
    public void loadForTest(String rewardType, int rewardAmount) {
        loadedReward = new SimpleRewardItem(rewardType, rewardAmount);
        RewardedVideoAdListener l = listener;
        if (l != null) {
            l.onRewardedVideoAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loadedReward != null;
    }

    public void show() {
        RewardItem reward = loadedReward;
        if (reward == null) {
            return;
        }
        loadedReward = null;
        RewardedVideoAdListener l = listener;
        if (l != null) {
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoStarted();
            l.onRewardedVideoCompleted();
            l.onRewarded(reward);
            l.onRewardedVideoAdClosed();
        }
    }

    private static final class SimpleRewardItem implements RewardItem {
        private final String type;
        private final int amount;

        SimpleRewardItem(String type, int amount) {
            this.type = type;
            this.amount = amount;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public int getAmount() {
            return amount;
        }
    }
}
