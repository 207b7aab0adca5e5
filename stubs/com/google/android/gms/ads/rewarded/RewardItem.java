// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the reward of a
// rewarded ad; the game reads none of its members.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    RewardItem() {
    }
}
