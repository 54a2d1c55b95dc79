// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardItem.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();
}
