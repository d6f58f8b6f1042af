// Stand-in for Google Mobile Ads: no ad network, so loads fail with "No fill." unless AdNetwork.fill.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/** The test switch (app code never sets it): when true, loads succeed. */
object AdNetwork {
    @Volatile
    var fill = false

    /** Like the real SDK: later, on the main thread. */
    internal fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

    internal fun deliver(onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        val filled = fill
        post { if (filled) onLoaded() else onFailed(LoadAdError(3, "No fill.")) }
    }
}

class AdView(context: Context) : FrameLayout(context) {
    private var size: AdSize? = null
    private var destroyed = false

    var adUnitId: String = ""
    var adListener: AdListener? = null
    val adSize: AdSize? get() = size

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    fun loadAd(request: AdRequest) {
        check(size != null && adUnitId.isNotEmpty()) { "Set the ad size and ad unit ID before loadAd." }
        AdNetwork.deliver({
            if (!destroyed) {
                // A loaded banner takes its ad size's height.
                minimumHeight = size!!.getHeightInPixels(context)
                adListener?.onAdLoaded()
            }
        }, { if (!destroyed) adListener?.onAdFailedToLoad(it) })
    }

    /**
     * These are empty in this stub. The real AdView pauses and resumes ad refresh here.
     */
    fun pause() {}

    fun resume() {}

    fun destroy() {
        destroyed = true
    }
}

/** A banner's height in dp. */
class AdSize private constructor(private val height: Int) {
    fun getHeightInPixels(context: Context) = (height * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        /** Height: width / 7, within 50..90. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize((width / 7).coerceIn(50, 90))
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class LoadAdError(val code: Int, val message: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

class RewardItem(val type: String, val amount: Int)
