/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose ads come from AdMob's
 * servers. Nothing goes over the network: every banner load succeeds, on the main thread, and shows
 * nothing.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class AdListener {
    open fun onAdLoaded() {}
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Height is fixed at 50 here; the real adaptive size depends on the device and the width.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null
    var adUnitId: String? = null
    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(request: AdRequest) {
        // Every request gets onAdLoaded and nothing is drawn; the real view fetches over the
        // network and can fail.
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}

class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = listOf<String>()

        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

/** Initialises on the main thread; sound and request settings have nothing to act on here. */
object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
    }

    fun setAppMuted(muted: Boolean) {}

    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {}
}
