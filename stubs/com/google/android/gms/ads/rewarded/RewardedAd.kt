// Stand-in for Google Mobile Ads rewarded ads: loads fail unless AdNetwork.fill.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdNetwork
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RewardItem

class RewardedAd private constructor() {
    /** Watched at once: one "reward", later, on the main thread. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // Rewards at once; real ads reward only after watching.
        AdNetwork.post { listener.onUserEarnedReward(RewardItem("reward", 1)) }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            AdNetwork.deliver({ callback.onAdLoaded(RewardedAd()) }, callback::onAdFailedToLoad)
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
