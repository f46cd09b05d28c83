/*
 * Shows the app's settings as a preference fragment that fills the activity's content view, and
 * reacts to a few switches. Turning on the location switch asks for fine-location permission. The
 * activity receives the answer and records a denial in mIsLocationPermissionDenied, and the
 * fragment reads that flag on resume to turn the switch back off. The planned-station and
 * non-public-station switches and the ads entry depend on the shared tri-state flags in
 * AdsActivity, which the fragment reads when it builds its preferences and again on each resume.
 */
package com.gartaria.alt.fuel.stations

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.pellafen.shared.AdmobAdsActivity
import com.pellafen.shared.AdsActivity
import com.pellafen.shared.BillingHelper

class SettingsActivity : AdmobAdsActivity(), BillingHelper.BillingListener {

    companion object {
        /**
         * Links the permission request made by the fragment to the result delivered to
         * onRequestPermissionsResult.
         */
        private const val ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE = 654
    }

    /**
     * Only permission results set this; it stays false until the user answers, and a later grant
     * resets it.
     */
    var mIsLocationPermissionDenied = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the window is laid out edge to edge; the insets listener
        // below then restores the top spacing.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        var actionBarHeight = 0
        val tv = TypedValue()
        // If the theme defines no action bar size, the height stays 0 and only the fixed 48 px of
        // extra padding applies.
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,resources.displayMetrics)
        }

        // The top padding is the action bar height plus 48 raw pixels, not dp: a 56 dp bar at
        // density 2 gives 112 + 48 = 160 px. The top margin then pushes the whole view below the
        // status bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)) { v, insets ->
            v.setPadding(0, actionBarHeight+48, 0, 0)
            (v.layoutParams as ViewGroup.MarginLayoutParams).topMargin = insets.systemWindowInsetTop
            // Consuming the insets stops child views from applying the status bar offset a second
            // time.
            insets.consumeSystemWindowInsets()
        }

        supportFragmentManager
            .beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()

        title = getString(R.string.title_activity_settings)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Treats the toolbar Up arrow like Back; returning true marks the event as handled.
        onBackPressed()
        return true
    }

    private fun isLocationPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since a single permission is requested. An empty
        // result array, as when the request is cancelled, changes nothing.
        if (requestCode == ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE
            && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mIsLocationPermissionDenied = false
        } else if (requestCode == ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE
            && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            mIsLocationPermissionDenied = true
        }
    }

    override fun maybeLoadInterstitialAd() {
        // No interstitial ad on the settings screen.
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            retainInstance = true

            addPreferencesFromResource(R.xml.preferences)

            // The listener returns true in every case, so the switch turns on before the
            // permission answer arrives; onResume unchecks it if the answer was a denial.
            findPreference<Preference>("show_my_location")!!
                .setOnPreferenceChangeListener { _, newValue ->
                    if (newValue == true
                        && !(activity as SettingsActivity).isLocationPermissionGranted()) {
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE)
                    }
                    true
                }

            // Sets RESULT_OK for the calling screen even when the change is rejected. While ads
            // are not disabled (the flag is FALSE or still null), it calls removeAds and returns
            // false, so the stored value stays unchanged.
            findPreference<Preference>("show_planned_stations")!!
                .setOnPreferenceChangeListener { _, _ ->
                    activity?.setResult(Activity.RESULT_OK)
                    if (AdsActivity.mIsAdvertisingDisabled != java.lang.Boolean.TRUE) {
                        (activity as AdmobAdsActivity).removeAds()
                        false
                    } else {
                        true
                    }
                }

            // Uses the same gating and result as the planned-stations switch.
            findPreference<Preference>("show_non_public_stations")!!
                .setOnPreferenceChangeListener { _, _ ->
                    activity?.setResult(Activity.RESULT_OK)
                    if (AdsActivity.mIsAdvertisingDisabled != java.lang.Boolean.TRUE) {
                        (activity as AdmobAdsActivity).removeAds()
                        false
                    } else {
                        true
                    }
                }

            val showAdsPref = findPreference<Preference>("show_ads")!!
            // TRUE disables the entry and shows an explanatory summary. Otherwise the entry offers
            // the purchase only when billing is known to be available, and in every other case,
            // including null flags, it is removed from the screen.
            if (AdsActivity.mIsAdvertisingDisabled == java.lang.Boolean.TRUE) {
                showAdsPref.isEnabled = false
                showAdsPref.summary = getString(R.string.ads_disabled)
            } else if (AdsActivity.mIsBillingAvailable == java.lang.Boolean.TRUE) {
                showAdsPref.isEnabled = true
                // Without a fetched price, the existing summary is kept.
                if (!AdsActivity.adRemovalPrice.isNullOrEmpty()) {
                    showAdsPref.summary = getString(R.string.upgrade_with_price,
                        AdsActivity.adRemovalPrice)
                }
                showAdsPref.onPreferenceClickListener =
                    object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(preference: Preference): Boolean {
                            // Returning true marks the click as handled, but a null billing helper
                            // means the click does nothing.
                            if ("show_ads" == preference.key) {
                                val billingHelper = AdsActivity.mBillingHelper
                                if (billingHelper != null) {
                                    billingHelper.startAdRemovalIap(activity as Activity)
                                }
                                return true
                            }
                            return false
                        }
                    }
            } else {
                preferenceScreen.removePreference(showAdsPref)
            }
        }

        override fun onResume() {
            super.onResume()

            // The lookup is nullable because onCreatePreferences may have removed the entry. The
            // switch shows as checked only when the flag is exactly FALSE, so null leaves it
            // unchecked.
            val showAdsPref = findPreference<SwitchPreference>("show_ads")
            showAdsPref?.isChecked = AdsActivity.mIsAdvertisingDisabled == java.lang.Boolean.FALSE

            val showMyLocationPref = findPreference<SwitchPreference>("show_my_location")
            // Covers a denial of the request sent by the location switch's listener. The flag is
            // not cleared here, so the switch is forced off on every resume until a grant arrives.
            if ((activity as SettingsActivity).mIsLocationPermissionDenied) {
                showMyLocationPref?.isChecked = false
            }
        }
    }
}
