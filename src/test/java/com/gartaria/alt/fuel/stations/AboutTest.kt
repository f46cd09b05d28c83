/*
 * Checks the about screen under Robolectric: its version text, which of the upgrade row, the
 * upgraded badge and the ad settings row show, the price in the upgrade text, and that the upgrade
 * row and the welcome dialog open from here. Each test sets the fake store's products or purchases
 * before the screen starts, because the screen reads them while it starts.
 */
package com.gartaria.alt.fuel.stations

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.PlayStore
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class AboutTest : AppTestBase() {
    private fun startAbout() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /**
     * Visibility of the upgrade row, the upgraded badge and the ad settings row, in that order.
     */
    private fun AboutActivity.shown() = listOf(R.id.remove_ads, R.id.upgradeBadgeTextView, R.id.adSettingsView)
        .map { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun aboutShowsTheVersionTheWelcomeMessageAndTheUpgradeRow() {
        PlayStore.addProduct("remove_ads", "$1.99")
        val about = startAbout()
        assertEquals("3.3.1-15202430", about.findViewById<TextView>(R.id.versionTextView).text.toString())
        // With nothing owned and no consent form, only the upgrade row shows.
        assertEquals(listOf(true, false, false), about.shown())
        assertEquals("Upgrade for $1.99", about.findViewById<TextView>(R.id.upgradeTextView).text.toString())
        about.findViewById<View>(R.id.remove_ads).performClick()
        assertEquals("remove_ads", PlayStore.launchedProductId)

        // The row under the version calls showWelcomeMessage.
        (about.findViewById<View>(R.id.versionTextView).parent as ViewGroup).getChildAt(1).performClick()
        // The welcome dialog opened from here also puts the price in its upgrade button.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Welcome to CNG Stations", dialog.title())
        assertEquals("Remove ads for $1.99", dialog.findViewById<Button>(R.id.upgradeNowButton)!!.text.toString())
    }

    @Test
    fun adSettingsRowShowsWhenAConsentFormIsAvailable() {
        // A consent form alone turns on the ad settings row, and with no product added the upgrade
        // text has no price.
        UserMessagingPlatform.getConsentInformation(app).isConsentFormAvailable = true
        val about = startAbout()
        assertEquals(listOf(true, false, true), about.shown())
        assertEquals("Upgrade", about.findViewById<TextView>(R.id.upgradeTextView).text.toString())
    }

    @Test
    fun upgradedUsersSeeTheBadgeInstead() {
        // An ad removal already owned replaces the upgrade row with the badge.
        PlayStore.addPurchase("remove_ads")
        assertEquals(listOf(false, true, false), startAbout().shown())
    }
}
