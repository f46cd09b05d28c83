package com.pellafen.shared

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.gartaria.cng.R
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.TimeUnit

/**
 * Base of every screen: keeps the ad and billing state that all screens share, and on resume
 * starts the ad SDK, loads an interstitial and shows it once the user has left a screen.
 * Subclasses supply the ad SDK through the hooks below.
 */
abstract class AdsActivity : AppCompatActivity(), BillingHelper.BillingListener {

    companion object {
        /** Null until the billing service answers the ad-removal purchase check. */
        var mIsAdvertisingDisabled: Boolean? = null

        /** Null until the billing service has connected or failed to. */
        var mIsBillingAvailable: Boolean? = null

        var adRemovalPrice: String? = null
        var mBillingHelper: BillingHelper? = null

        var mInterstitialCountThisSession = 0

        /** Set when the user leaves a screen, so no interstitial shows at the first start. */
        var mShouldBeginShowingInterstitialAds = false

        private var mInterstitialAdsPausedUntil = 0L
    }

    protected lateinit var mPrefs: SharedPreferences

    /** The id of a container for an anchored adaptive banner; 0 when the screen has none. */
    open val anchoredAdaptiveBannerAdViewResourceId: Int = 0
    open val anchoredAdaptiveBannerAdUnitStringResId: Int = 0

    val productIdList: List<String>
        get() = listOf(getString(R.string.disable_ads_sku_id))

    val isConsentFormAvailable: Boolean
        get() = UserMessagingPlatform.getConsentInformation(this).isConsentFormAvailable

    abstract fun loadBannerAd(adView: View?)
    abstract fun initializeAdsSdk(adView: View?)
    abstract fun isAdSdkInitialized(): Boolean
    abstract fun hideAdView()
    abstract fun showAdView()
    abstract fun maybeLoadInterstitialAd()
    abstract fun isInterstitialAdLoaded(): Boolean
    abstract fun showInterstitialAd()

    /** The id of this screen's banner ad view; 0 shows no banner. */
    open fun getAdViewResourceId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        mBillingHelper = BillingHelper.getInstance(this)
        mBillingHelper?.checkAdvertisingDisabled(this)
    }

    override fun onResume() {
        super.onResume()
        if (!shouldShowAds()) {
            hideAdView()
            return
        }
        if (!isAdSdkInitialized()) {
            val adViewResourceId = getAdViewResourceId()
            initializeAdsSdk(if (adViewResourceId != 0) findViewById<View>(adViewResourceId) else null)
        }
        maybeLoadInterstitialAd()
        if (isInterstitialAdLoaded() && mShouldBeginShowingInterstitialAds
            && System.currentTimeMillis() >= mInterstitialAdsPausedUntil) {
            showInterstitialAd()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            mShouldBeginShowingInterstitialAds = true
        }
    }

    fun shouldShowAds(): Boolean = mIsAdvertisingDisabled != true

    fun pauseInterstitialAds(milliseconds: Long) {
        mInterstitialAdsPausedUntil = System.currentTimeMillis() + milliseconds
    }

    /** Starts the ad-removal purchase; also the click handler of the about screen's upgrade row. */
    fun removeAds(view: View? = null) {
        mBillingHelper?.startAdRemovalIap(this)
    }

    fun retrievePrice(skuId: String, callback: (String) -> Unit) {
        BillingHelper.getIapPrice(object : BillingHelper.PriceListener {
            override fun onPriceReceived(price: String) = callback(price)
        }, skuId)
    }

    fun getDaysSinceInstall(): Long = TimeUnit.MILLISECONDS.toDays(
        System.currentTimeMillis() - packageManager.getPackageInfo(packageName, 0).firstInstallTime)

    /** The number of launches that Preferences has counted. */
    fun getLaunchCount(): Int = mPrefs.getInt("launchCount", 0)

    override fun setBillingAvailable(available: Boolean) {
        mIsBillingAvailable = available
    }

    override fun setAdvertisingDisabled(disabled: Boolean) {
        mIsAdvertisingDisabled = disabled
        if (disabled) hideAdView() else showAdView()
    }

    override fun onAdRemovalPriceAvailable(price: String) {
        adRemovalPrice = price
    }
}
