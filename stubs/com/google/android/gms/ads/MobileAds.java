// Stand-in for Google Mobile Ads (Play services ads) MobileAds: no ad is ever served and nothing
// reaches the network. A test may set a fill or a reward through the static hooks below.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    static boolean testFill = false;
    static int testReward = 0;

    /** Test hook: when true, every ad loads (no failure callback). Nothing in the app calls it. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Test hook: reward amount a shown rewarded video grants (0: none). Nothing in the app calls it. */
    public static void setTestReward(int amount) {
        testReward = amount;
    }

    public static boolean isTestFill() {
        return testFill;
    }

    public static int getTestReward() {
        return testReward;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
