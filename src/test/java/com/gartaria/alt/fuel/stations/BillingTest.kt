/*
 * Follows the ad-removal purchase through the fake store. It checks the shared billing state after
 * start, the purchase flow and its acknowledgement. It also checks that the banner hides, both on
 * the screen showing it and on a screen that resumes later. Only the remove_ads product counts: an
 * owned product with another id leaves ads on.
 */
package com.gartaria.alt.fuel.stations

import android.view.View
import com.android.billingclient.api.PlayStore
import com.pellafen.shared.AdsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class BillingTest : AppTestBase() {
    @Test
    fun storeAnswersUnpaidUntilTheUserBuysTheAdRemoval() {
        PlayStore.addProduct("remove_ads", "$1.99")
        loyalUser()
        val main = startMain()
        assertEquals(true, AdsActivity.mIsBillingAvailable)
        assertEquals(false, AdsActivity.mIsAdvertisingDisabled)
        assertEquals("$1.99", AdsActivity.adRemovalPrice)
        val banner = resumeUntilBannerShows(main)

        main.get().removeAds()
        assertEquals("remove_ads", PlayStore.launchedProductId)
        assertEquals("the flow alone buys nothing", false, AdsActivity.mIsAdvertisingDisabled)

        val purchase = PlayStore.completePurchase("remove_ads")
        idleUntil { true }
        assertEquals(true, AdsActivity.mIsAdvertisingDisabled)
        assertTrue("acknowledged", purchase.isAcknowledged)
        // setAdvertisingDisabled(true) hides the banner of the resumed screen at once.
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun theMapHidesItsBannerWhenItResumesAfterThePurchaseOnAnotherScreen() {
        PlayStore.addProduct("remove_ads", "$1.99")
        loyalUser()
        val main = startMain()
        val banner = resumeUntilBannerShows(main)
        main.pause()
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        PlayStore.completePurchase("remove_ads")
        idleUntil { true }
        assertEquals(true, AdsActivity.mIsAdvertisingDisabled)
        // Resuming runs onResume, which finds shouldShowAds false and calls hideAdView.
        main.resume()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun aPurchaseMadeBeforeStartDisablesAdsAndNoPriceMeansNoPurchaseFlow() {
        PlayStore.addPurchase("remove_ads")
        val main = startMain()
        assertEquals(true, AdsActivity.mIsAdvertisingDisabled)
        // With no product in the store there is no price, so removeAds starts no flow and shows a
        // toast instead.
        assertNull(AdsActivity.adRemovalPrice)
        main.get().removeAds()
        assertNull(PlayStore.launchedProductId)
        assertEquals("The purchase could not be started. Please try again later.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun purchaseOfAnotherProductLeavesAdsOn() {
        PlayStore.completePurchase("another_product")
        startMain()
        // The store answers during start, so the flag is already set and the !! does not throw.
        assertFalse(AdsActivity.mIsAdvertisingDisabled!!)
    }
}
