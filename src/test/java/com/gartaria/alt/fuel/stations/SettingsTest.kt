package com.gartaria.alt.fuel.stations

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.android.billingclient.api.PlayStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTestBase() {
    /**
     * Lazy, so a test can first add products or purchases to PlayStore, which the screen then
     * finds when it queries the store.
     */
    private val controller by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup() }

    /**
     * single() throws unless the activity hosts exactly one fragment, the preference fragment; the
     * result is null when no preference has the key.
     */
    private fun <T : Preference> preference(key: String): T? =
        (controller.get().supportFragmentManager.fragments.single() as PreferenceFragmentCompat).findPreference(key)

    @Test
    fun settingsListTheirChoicesAndPlannedStationsWaitForTheAdRemovalPurchase() {
        PlayStore.addProduct("remove_ads", "$1.99")
        assertEquals("Settings", controller.get().title)
        val planned = preference<SwitchPreference>("show_planned_stations")!!
        planned.performClick()
        assertFalse(planned.isChecked)
        assertFalse(prefs.getBoolean("show_planned_stations", false))
        assertEquals("remove_ads", PlayStore.launchedProductId)
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)

        val navigation = preference<ListPreference>("navigation_app")!!
        assertEquals("Google Maps", navigation.value)
        assertArrayEquals(arrayOf("Google Maps", "Waze"), navigation.entryValues)
    }

    @Test
    fun nonPublicStationsTurnOnAfterThePurchase() {
        // An owned purchase, not just a listed product, lets the switch take the click with no
        // purchase flow launched.
        PlayStore.addPurchase("remove_ads")
        val nonPublic = preference<SwitchPreference>("show_non_public_stations")!!
        nonPublic.performClick()
        assertTrue(prefs.getBoolean("show_non_public_stations", false))
        assertNull(PlayStore.launchedProductId)
    }

    @Test
    fun showAdsRowOffersThePurchaseWithItsPriceOrSaysAdsAreRemoved() {
        PlayStore.addProduct("remove_ads", "$1.99")
        val showAds = preference<SwitchPreference>("show_ads")!!
        assertEquals("Upgrade for $1.99", showAds.summary)
        assertTrue(showAds.isChecked)
        showAds.performClick()
        assertEquals("remove_ads", PlayStore.launchedProductId)
    }

    @Test
    fun showAdsRowIsDisabledOnceAdsAreRemoved() {
        PlayStore.addPurchase("remove_ads")
        val showAds = preference<SwitchPreference>("show_ads")!!
        assertFalse(showAds.isEnabled)
        assertEquals("Ads are removed. Thank you!", showAds.summary)
        // Once ads are removed, the row reads unchecked, matching ads that are no longer shown.
        assertFalse(showAds.isChecked)
    }

    @Test
    fun showMyLocationAsksForThePermissionAndADenialTurnsItOff() {
        val location = preference<SwitchPreference>("show_my_location")!!
        location.performClick()
        assertTrue(location.isChecked)
        // Robolectric records the permission request instead of showing a dialog, so the test
        // answers it itself with a denial.
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        // The denial is checked only after a pause and resume, so the lifecycle round trip comes
        // before the assertions.
        controller.pause().resume()
        assertFalse(location.isChecked)
        assertFalse(prefs.getBoolean("show_my_location", true))
    }
}
