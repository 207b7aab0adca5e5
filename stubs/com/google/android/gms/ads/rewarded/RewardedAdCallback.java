// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    /** The ad could not be shown for a reason of its own. */
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    /** The ad was already shown. */
    public static final int ERROR_CODE_AD_REUSED = 1;

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
