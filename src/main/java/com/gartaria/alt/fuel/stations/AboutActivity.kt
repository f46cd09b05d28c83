/*
 * Shows the about screen with the app version and, depending on the ad and billing flags shared
 * through AdsActivity, either an ad-removal upgrade row (plus an ad settings row) or an upgrade
 * badge. onCreate binds the views once. onResume reads the flags again each time the screen comes
 * back, and it only ever makes views visible. showWelcomeMessage rebuilds the intro dialog each
 * time it is called. It keeps a reference to the dialog's upgrade button only while that dialog is
 * open.
 */
package com.gartaria.alt.fuel.stations

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pellafen.shared.AdmobAdsActivity
import com.pellafen.shared.AdsActivity

class AboutActivity : AdmobAdsActivity() {
    private lateinit var versionTextView: TextView
    private lateinit var removeAdsView: LinearLayout
    private lateinit var adSettingsView: LinearLayout
    private lateinit var upgradeBadgeTextView: TextView
    private lateinit var upgradeTextView: TextView
    /**
     * Set only while the intro dialog is showing. The dismiss listener sets it back to null, so
     * the dialog's button is not kept after the dialog closes.
     */
    private var mIntroDialogUpgradeButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        versionTextView = findViewById(R.id.versionTextView)
        removeAdsView = findViewById(R.id.remove_ads)
        adSettingsView = findViewById(R.id.adSettingsView)
        upgradeBadgeTextView = findViewById(R.id.upgradeBadgeTextView)
        upgradeTextView = findViewById(R.id.upgradeTextView)
        versionTextView.text = BuildConfig.VERSION_NAME
    }

    /**
     * Takes a View, the shape of a layout onClick handler. The dialog is built from that view's
     * context. The intro text is formatted with an empty string argument.
     */
    fun showWelcomeMessage(view: View) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_intro, null)
        val introTextView = dialogView.findViewById<TextView>(R.id.introTextView)
        introTextView.text = getString(R.string.intro_text, "")
        // Comparing with != true treats a null flag, which means the value is not known yet, the
        // same as ads enabled. The upgrade button therefore shows unless ads are known to be
        // disabled.
        if (AdsActivity.mIsAdvertisingDisabled != true) {
            val upgradeButton = dialogView.findViewById<Button>(R.id.upgradeNowButton)
            // A nonempty price gives the priced label. A null or empty price falls back to the
            // plain upgrade label.
            val upgradeButtonText: String = if (!TextUtils.isEmpty(AdsActivity.adRemovalPrice)) {
                getString(R.string.upgrade_now_with_price, AdsActivity.adRemovalPrice)
            } else {
                getString(R.string.upgrade_now_button)
            }
            upgradeButton.text = upgradeButtonText
            upgradeButton.visibility = View.VISIBLE
            upgradeButton.setOnClickListener { removeAds() }
            mIntroDialogUpgradeButton = upgradeButton
        }
        AlertDialog.Builder(view.context)
                .setTitle(getString(R.string.welcome_title, getString(R.string.app_name)))
                .setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener { mIntroDialogUpgradeButton = null }
                .show()
    }

    /**
     * Left empty, so this screen never loads an interstitial through the base class hook.
     */
    override fun maybeLoadInterstitialAd() {
        // Ignored
    }

    override fun onResume() {
        super.onResume()
        // The explicit == false and == true tests make a null flag match neither branch. While
        // either flag is unknown, nothing is revealed. Ads on with billing available shows the
        // upgrade row. Ads off with billing available shows only the badge.
        if ((AdsActivity.mIsAdvertisingDisabled == false) && (AdsActivity.mIsBillingAvailable == true)) {
            val upgradeText: String = if (!TextUtils.isEmpty(AdsActivity.adRemovalPrice)) {
                getString(R.string.upgrade_with_price, AdsActivity.adRemovalPrice)
            } else {
                getString(R.string.upgrade)
            }
            upgradeTextView.text = upgradeText
            removeAdsView.visibility = View.VISIBLE
            // isConsentFormAvailable comes from the base class. The ad settings row is only
            // revealed together with the upgrade row.
            if (isConsentFormAvailable) {
                adSettingsView.visibility = View.VISIBLE
            }
        } else if ((AdsActivity.mIsAdvertisingDisabled == true) && (AdsActivity.mIsBillingAvailable == true)) {
            upgradeBadgeTextView.visibility = View.VISIBLE
        }
    }

}
