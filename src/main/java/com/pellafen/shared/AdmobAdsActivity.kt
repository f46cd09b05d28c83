package com.pellafen.shared

import android.os.Build
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.gartaria.cng.R
import java.util.concurrent.TimeUnit

/**
 * AdMob implementation of ad-related functionality.
 *
 * Important: When using AdmobAdsActivity, to initialize the SDK you must call
 * initializeAdsSdk() from your Activity, passing a banner ad view if you want
 * a banner ad view.
 */
open class AdmobAdsActivity : AdsActivity() {

    private var mInterstitialAd: InterstitialAd? = null
    private var mBannerAdView: AdView? = null

    private var mInterstitialAdLoadTime = 0L
    private var mInitialLayoutComplete = false

    /**
     * Load anchored adaptive banner.
     */
    override fun loadBannerAd(adView: View?) {
        val anchoredAdaptiveBannerAdViewResId = anchoredAdaptiveBannerAdViewResourceId
        // A resource id of 0 means no anchored container is configured, so the view passed in is
        // used as the banner instead.
        if (anchoredAdaptiveBannerAdViewResId != 0) {
            // Create an ad view in the given view group, since we are using
            // anchored adaptive banners.
            mBannerAdView = AdView(this)
            val containerView = findViewById<FrameLayout>(anchoredAdaptiveBannerAdViewResId)
            containerView.addView(mBannerAdView)

            // Make the banner anchored adaptive.
            val viewTreeObserver = containerView.viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener {
                // The global layout listener stays registered and fires on every layout pass, so
                // this flag makes sizing and loading happen once, on the first pass, when the
                // container has a measured width.
                if (!mInitialLayoutComplete) {
                    mInitialLayoutComplete = true
                    mBannerAdView?.setAdSize(mAnchoredAdaptiveBannerAdSize)
                    mBannerAdView?.adUnitId = getString(anchoredAdaptiveBannerAdUnitStringResId)
                    mBannerAdView?.loadAd(adRequest)
                    mBannerAdView?.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            if (shouldShowAds()) {
                                showAdView()
                            }
                        }
                    }
                }
            }
        } else {
            // Otherwise, use the given banner ad view.
            mBannerAdView = adView as AdView?
            mBannerAdView?.loadAd(adRequest)
            mBannerAdView?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    if (shouldShowAds()) {
                        showAdView()
                    }
                }
            }
        }

    }

    /**
     * Gets an adaptive ad size based on orientation and screen width.
     */
    private val mAnchoredAdaptiveBannerAdSize: AdSize
        get() {
            val density = resources.displayMetrics.density

            val bannerViewId = anchoredAdaptiveBannerAdViewResourceId
            // This is the root view's width in pixels. It is 0 until the first layout has run,
            // which triggers the fallback below.
            var adWidthPixels = findViewById<View>(bannerViewId).rootView.width.toFloat()

            if (adWidthPixels == 0f) {
                // Use a guess. (Or, after the view is laid out, update the ad
                // size with onGlobalLayout().)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowMetrics = windowManager.currentWindowMetrics
                    val bounds = windowMetrics.bounds
                    adWidthPixels = bounds.width().toFloat()
                } else {
                    adWidthPixels = resources.displayMetrics.widthPixels.toFloat()
                }
            }

            // Adaptive banner sizes take a width in dp. For example, 1080 px at density 2.75 gives
            // 392 dp; the fraction is truncated.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this,
                adWidth
            )
        }

    override fun onPause() {
        // The banner is paused before the activity pauses and resumed only after super.onResume.
        mBannerAdView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mBannerAdView?.resume()
    }

    override fun onDestroy() {
        // The banner is destroyed before the activity's own teardown.
        mBannerAdView?.destroy()
        super.onDestroy()
    }

    override fun initializeAdsSdk(adView: View?) {
        // The banner load waits for the SDK's initialization callback. A null adView skips the
        // banner entirely, even in anchored mode where loadBannerAd ignores the passed view.
        MobileAds.initialize(this) {
            if (adView != null) {
                loadBannerAd(adView)
            }
        }

        MobileAds.setAppMuted(true)

        val configuration = RequestConfiguration.Builder()
            .setTestDeviceIds(
                listOf(
                    "B3EEABB8EE11C2BE770B684D95219ECB",
                    "36FCE5CA8F36029B483B38C9D1607E47",
                    "92C33C590F8B644C231E7639CAB96D61",
                    "C165EC971B7D48A7EEB38EF7B79E34CD",
                    "1DA100BDE8516D42F1855E7C65299F3B",
                    "D654E384DB4EFDE4073633DB09E32B86",
                )
            ).build()
        MobileAds.setRequestConfiguration(configuration)
    }

    override fun isAdSdkInitialized(): Boolean {
        // This returns true once loadBannerAd has assigned a banner view, whether or not
        // MobileAds.initialize has finished.
        return mBannerAdView != null
    }

    override fun hideAdView() {
        mBannerAdView?.visibility = View.GONE
    }

    override fun showAdView() {
        mBannerAdView?.visibility = View.VISIBLE
    }

    private val adRequest: AdRequest
        get() = AdRequest.Builder().build()

    override fun maybeLoadInterstitialAd() {
        // Check if ad is already expired or invalidated and, if so, request a new one.
        if (mInterstitialAd == null
            || System.currentTimeMillis() - mInterstitialAdLoadTime > TimeUnit.HOURS.toMillis(1)
        ) {
            // Define a fullscreen content callback
            val fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    // 300000 ms is five minutes.
                    pauseInterstitialAds(300000)
                }

                override fun onAdDismissedFullScreenContent() {
                    // This key is written by offerRemovalOfAds. The default of 0 means the prompt
                    // has never been shown, so the 24-hour check passes.
                    val lastShownTime = mPrefs.getLong("upgrade_prompt_last_shown", 0)

                    // Don't show the upgrade dialog more than once every 24
                    // hours.
                    if (System.currentTimeMillis() - lastShownTime
                        < TimeUnit.HOURS.toMillis(24)
                    ) {
                        return
                    }

                    // Show the upgrade dialog after the first interstitial ad
                    // is seen, and every five ads after that.
                    if (mInterstitialCountThisSession == 1
                        || mInterstitialCountThisSession % 5 == 0
                    ) {
                        offerRemovalOfAds()
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.e(
                        "AdmobAdsActivity",
                        "Interstitial ad failed to show: " + adError.message
                    )
                    // Clearing the reference makes isInterstitialAdLoaded return false and lets
                    // the next maybeLoadInterstitialAd call request a new ad.
                    mInterstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    // This interstitial has been used and is no longer needed.
                    mInterstitialAd = null
                    // Clearing the ad before the call below makes maybeLoadInterstitialAd start a
                    // new load instead of keeping the used ad.
                    ++mInterstitialCountThisSession
                    mShouldBeginShowingInterstitialAds = false

                    // Since this is a one time use object and we are
                    // preloading after the first show, reset the reference and
                    // pre-fetch the next ad.
                    maybeLoadInterstitialAd()
                }

            }
            // Create callback to handle events for loading the ad.
            val interstitialLoadCallback = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    // This load time is what the one-hour expiry check in maybeLoadInterstitialAd
                    // compares against.
                    mInterstitialAdLoadTime = System.currentTimeMillis()
                    mInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    Log.i(
                        "AdmobAdsActivity",
                        "Interstitial ad failed to load: " + loadAdError.message
                    )
                    mInterstitialAd = null
                }
            }
            // Exceptions and OutOfMemoryError thrown synchronously by load are caught, and the ad
            // is left null so a later call retries.
            try {
                InterstitialAd.load(
                    this,
                    getString(R.string.admob_ad_unit_id_interstitial_ad),
                    adRequest, interstitialLoadCallback
                )
            } catch (e: RuntimeException) {
                Log.i("AdmobAdsActivity", "Caught RuntimeException trying to load ad")
                mInterstitialAd = null
            } catch (e: OutOfMemoryError) {
                Log.i("AdmobAdsActivity", "Caught OutOfMemoryError trying to load ad")
                mInterstitialAd = null
            }
        }
    }

    /**
     * Subclasses override this to gate showInterstitialAd; the default always allows showing.
     */
    open fun isMeetConditionsToShowInterstitialAd(): Boolean {
        // Override this method to add conditions to show an interstitial ad.
        return true
    }

    /**
     * Prompt to remove ads, retrieving the price first if necessary.
     */
    open fun offerRemovalOfAds() {
        // Save the time of this prompt so that we don't show the upgrade
        // dialog again for another 24 hours.
        mPrefs.edit {
            // The timestamp is saved before the price lookup, so the 24-hour gate applies even if
            // the lookup is slow or returns no price.
            putLong(
                "upgrade_prompt_last_shown",
                System.currentTimeMillis()
            )
        }

        // Load the price from Google Play for the remove ads product.
        if (adRemovalPrice != null && adRemovalPrice!!.isNotEmpty()) {
            showAdRemovalDialog()
        } else {
            retrievePrice(getString(R.string.disable_ads_sku_id)) { price: String ->
                adRemovalPrice = if (price.isEmpty()) {
                    null
                } else {
                    price
                }
                showAdRemovalDialog()
            }
        }
    }

    /**
     * Show a dialog that gives users the option to remove ads.
     */
    private fun showAdRemovalDialog() {
        // Ask the user if they would like to upgrade.
        val message = if (adRemovalPrice != null && adRemovalPrice!!.isNotEmpty()) {
            getString(R.string.remove_ads_prompt_message_with_price, adRemovalPrice)
        } else {
            getString(R.string.remove_ads_prompt_message_without_price)
        }
        val upgrade = if (adRemovalPrice != null && adRemovalPrice!!.isNotEmpty()) {
            getString(R.string.upgrade_with_price, adRemovalPrice)
        } else {
            getString(R.string.upgrade)
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.remove_ads)
        builder.setMessage(message)
        builder.setPositiveButton(upgrade) { _, _ ->
            // Attempt to upgrade.
            removeAds()
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    override fun handlePurchases(purchases: List<Purchase>?) {
        if (purchases != null) {
            // Only purchases in the PURCHASED state that are not yet acknowledged are collected;
            // pending ones are skipped.
            val validPurchases = ArrayList<Purchase>()
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        validPurchases.add(purchase)
                    }
                }
            }
            // Acknowledge purchases that have not been acknowledged yet.
            for (purchase in validPurchases) {
                // Purchase not confirmed, so confirm it.
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // When mBillingHelper is null, the collected purchases are not acknowledged here.
                if (mBillingHelper != null) {
                    mBillingHelper!!.acknowledgePurchase(acknowledgePurchaseParams)
                }
            }
        }
    }

    override fun isInterstitialAdLoaded(): Boolean {
        return mInterstitialAd != null
    }

    override fun showInterstitialAd() {
        if (isMeetConditionsToShowInterstitialAd()) {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            }
        }
    }

    /**
     * Show the interstitial ad immediately, without checking
     * isMeetConditionsToShowInterstitialAd(). This should be used carefully.
     */
    fun showInterstitialAdUnrestricted() {
        // This skips isMeetConditionsToShowInterstitialAd, so subclass conditions are not applied.
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(this)
        }
    }
}
