/*
 * Drives the ad rules of the main screen: when the banner view is chosen, when an interstitial
 * shows, and when the ad-removal offer follows it. AdsActivity's resume shows an interstitial only
 * if ads are on, an ad is loaded, a finishing screen has paused earlier and any pause has ended.
 * These tests also require more than 30 days since install and more than 20 launches. Whether one
 * showed is read from the shared session counter.
 */
package com.gartaria.alt.fuel.stations

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.PlayStore
import com.pellafen.shared.AdsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class AdsTest : AppTestBase() {
    /** Leaves a screen as the user does, so that the next screen change may show an interstitial. */
    private fun leaveAScreen(main: ActivityController<MainActivity>) {
        main.pause()
        // Finishing the about screen before its pause makes onPause set
        // mShouldBeginShowingInterstitialAds, so the main screen's resume that follows may show an
        // interstitial.
        Robolectric.buildActivity(AboutActivity::class.java).setup().also { it.get().finish() }.pause().stop().destroy()
        main.resume()
    }

    @Test
    fun bannerLoadsAndShowsForLoyalUsers() {
        loyalUser()
        val main = startMain()
        assertEquals(View.VISIBLE, resumeUntilBannerShows(main).visibility)
    }

    @Test
    fun bannerStaysHiddenWhenTheScreenGivesNoBannerView() {
        setInstalledDaysAgo(40)
        prefs.edit().putInt("launchCount", 5).commit()
        val main = startMain()
        // Ten resumes give the banner choice many chances, and the banner must stay gone after
        // each one.
        repeat(10) { main.pause().resume() }
        idleUntil { true }
        assertEquals(View.GONE, main.get().findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun bannerViewIsChosenAboutSeventyPercentOfTheTimeOnlyAfterAWeekAndSixLaunches() {
        loyalUser()
        val main = startMain().get()
        // Seventy percent of 300 is 210, and the range leaves room for chance.
        val picks = (1..300).count { main.getAdViewResourceId() == R.id.adView }
        assertTrue("$picks of 300", picks in 170..245)
        setInstalledDaysAgo(7)
        // At seven days the choice never falls on the banner, however often it is asked.
        assertTrue((1..50).all { main.getAdViewResourceId() == 0 })
    }

    @Test
    fun interstitialConditionsAreOverThirtyDaysAndOverTwentyLaunches() {
        val main = startMain().get()
        fun meets(days: Long, launches: Int): Boolean {
            setInstalledDaysAgo(days)
            prefs.edit().putInt("launchCount", launches).commit()
            return main.isMeetConditionsToShowInterstitialAd()
        }
        // 31 days with 21 launches passes, but 30 days or 20 launches fails, so both limits are
        // strict.
        assertEquals(listOf(true, false, false), listOf(meets(31, 21), meets(30, 21), meets(31, 20)))
    }

    @Test
    fun interstitialShowsAtAScreenChangeThenTheAdRemovalOfferOnceADay() {
        PlayStore.addProduct("remove_ads", "$1.99")
        loyalUser()
        val main = startMain()
        assertEquals("no interstitial at the first start", 0, AdsActivity.mInterstitialCountThisSession)
        leaveAScreen(main)
        idleUntil { true }
        assertEquals(1, AdsActivity.mInterstitialCountThisSession)
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Remove ads", offer.title())
        assertEquals("Upgrade for $1.99", offer.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // The offer records when it was shown, here within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("upgrade_prompt_last_shown", 0) < 60_000)

        ShadowDialog.reset()
        // An hour ago is inside the 24 hours, so the next interstitial comes without the offer.
        prefs.edit().putLong("upgrade_prompt_last_shown", System.currentTimeMillis() - 3_600_000).commit()
        AdsActivity.mInterstitialCountThisSession = 4
        leaveAScreen(main)
        idleUntil { true }
        assertEquals(5, AdsActivity.mInterstitialCountThisSession)
        assertNull("no offer again within 24 hours", ShadowDialog.getLatestDialog())
    }

    @Test
    fun interstitialWaitsForItsConditionsAndAPause() {
        setInstalledDaysAgo(40)
        prefs.edit().putInt("launchCount", 19).commit()
        val main = startMain()
        leaveAScreen(main)
        // Starting the main screen counts a launch, so the stored 19 becomes 20, which is not over
        // 20.
        assertEquals("20 launches are not enough", 0, AdsActivity.mInterstitialCountThisSession)

        prefs.edit().putInt("launchCount", 21).commit()
        // pauseInterstitialAds sets the pause end to now plus 60,000 ms, so onResume skips
        // showInterstitialAd even though the other conditions hold.
        main.get().pauseInterstitialAds(60_000)
        leaveAScreen(main)
        assertEquals("paused", 0, AdsActivity.mInterstitialCountThisSession)
        // A pause of 0 ends now, so the next resume passes the time check.
        main.get().pauseInterstitialAds(0)
        main.pause().resume()
        assertEquals(1, AdsActivity.mInterstitialCountThisSession)
    }
}
