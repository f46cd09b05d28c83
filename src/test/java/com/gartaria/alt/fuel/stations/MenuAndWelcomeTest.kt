/*
 * Checks the welcome dialog that the main screen shows, and its options menu. The dialog appears
 * on early launches, at most once a day. It offers the ad removal with its price when the store
 * has one, with a plain label when it has none, and with no button once the removal is owned. The
 * menu opens about and settings, and a confirmed add-a-station dialog opens a web page or says no
 * browser is installed.
 */
package com.gartaria.alt.fuel.stations

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.PlayStore
import com.pellafen.shared.AdsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MenuAndWelcomeTest : AppTestBase() {
    /**
     * Null when no dialog has been shown since the last reset.
     */
    private fun welcomeDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun welcomeDialogOffersTheUpgradeWithItsPriceAndStartsThePurchase() {
        PlayStore.addProduct("remove_ads", "$1.99")
        startMain()
        val dialog = welcomeDialog()!!
        assertTrue(dialog.isShowing)
        assertEquals("Welcome to CNG Stations", dialog.title())
        val upgrade = dialog.findViewById<Button>(R.id.upgradeNowButton)!!
        assertEquals("Remove ads for $1.99", upgrade.text.toString())
        upgrade.performClick()
        assertEquals("remove_ads", PlayStore.launchedProductId)
    }

    @Test
    fun welcomeDialogShowsOnTheFirstFewLaunchesOnlyOnceADay() {
        startMain()
        assertEquals(View.VISIBLE, welcomeDialog()!!.findViewById<Button>(R.id.upgradeNowButton)!!.visibility)
        // With no product in the store the button carries no price.
        assertEquals("Remove ads", welcomeDialog()!!.findViewById<Button>(R.id.upgradeNowButton)!!.text.toString())
        ShadowDialog.reset()
        startMain()
        // This launch falls on the same day as the first, so no dialog appears although it is only
        // the second launch.
        assertNull("a second launch on the same day", welcomeDialog())

        // An earlier stored day makes this start fall on a new day, and the count of 3 makes it
        // the fourth launch.
        prefs.edit().putString("launchDate", "20000101").putInt("launchCount", 3).commit()
        startMain()
        assertTrue("the fourth launch", welcomeDialog()!!.isShowing)
        ShadowDialog.reset()
        prefs.edit().putString("launchDate", "20000101").commit()
        startMain()
        // The fifth launch is past the first few, so no dialog appears even on a new day, and the
        // start raised the count to 5.
        assertNull("the fifth launch", welcomeDialog())
        assertEquals(5, prefs.getInt("launchCount", 0))
    }

    @Test
    fun welcomeDialogHasNoUpgradeOnceAdsAreRemoved() {
        PlayStore.addPurchase("remove_ads")
        startMain()
        // Owning the removal hides the upgrade button, but the dialog itself still shows.
        assertEquals(View.GONE, welcomeDialog()!!.findViewById<Button>(R.id.upgradeNowButton)!!.visibility)
    }

    @Test
    fun optionsMenuOpensAboutAddAStationAndSettings() {
        val activity = startMain().get()
        shadowOf(activity).clickMenuItem(R.id.menu_item_about)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        shadowOf(activity).clickMenuItem(R.id.menu_item_add_station)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Add a station", dialog.title())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the confirm button posted before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No web browser is installed.", ShadowToast.getTextOfLatestToast())
        installAppFor(Intent.ACTION_VIEW, "https")
        shadowOf(activity).clickMenuItem(R.id.menu_item_add_station)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://afdc.energy.gov/stations#/station/new", shadowOf(activity).nextStartedActivity.dataString)

        shadowOf(activity).clickMenuItem(R.id.menu_item_settings)
        // Settings is started for a result, and that result decides whether the map is redrawn.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        assertEquals(2, activity.map().markers.size)
        // Only an OK result redraws the map with the changed settings.
        prefs.edit().putBoolean("show_planned_stations", true).commit()
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // A cancelled result keeps two markers even though planned stations were turned on.
        assertEquals(2, activity.map().markers.size)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals(3, activity.map().markers.size)
    }
}
