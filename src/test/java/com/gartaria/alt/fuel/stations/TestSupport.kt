package com.gartaria.alt.fuel.stations

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.android.billingclient.api.PlayStore
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.ump.UserMessagingPlatform
import com.pellafen.shared.AdsActivity
import com.pellafen.shared.BillingHelper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Robolectric keeps one class loader for all tests, so the app's process-wide state (the database,
 * the billing helper, the shared ad flags) and the stand-ins' stores start afresh before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun resetProcessState() {
        // Clears the cached database instance, so no test sees rows another test added.
        setStatic(StationDatabase::class.java, "instance", null)
        for (field in listOf("mBillingClient", "mProductDetailsList", "mCallback")) {
            setStatic(BillingHelper::class.java, field, null)
        }
        AdsActivity.mIsAdvertisingDisabled = null
        AdsActivity.mIsBillingAvailable = null
        AdsActivity.adRemovalPrice = null
        AdsActivity.mBillingHelper = null
        AdsActivity.mInterstitialCountThisSession = 0
        AdsActivity.mShouldBeginShowingInterstitialAds = false
        setStatic(AdsActivity::class.java, "mInterstitialAdsPausedUntil", 0L)
        // reset clears products, purchases and the launched id but not the purchase listener,
        // which the next BillingClient build replaces.
        PlayStore.reset()
        UserMessagingPlatform.getConsentInformation(app).isConsentFormAvailable = false
    }

    @After
    fun closeDatabase() {
        (staticField(StationDatabase::class.java, "instance").get(null) as StationDatabase?)?.close()
    }

    fun database(): StationDatabase = StationDatabase[app, {}]

    /** Adds a station row as the bundled database holds them; columns not given stay NULL. */
    fun addStation(vararg columns: Pair<String, String>) {
        // Column names go into the SQL text as given, and values go in as bound string arguments.
        // For example, addStation("name" to "A", "latitude" to "1") runs INSERT INTO Station
        // (name, latitude) VALUES (?, ?) with A and 1.
        database().openHelper.writableDatabase.execSQL(
            "INSERT INTO Station (${columns.joinToString { it.first }}) VALUES (${columns.joinToString { "?" }})",
            columns.map { it.second }.toTypedArray())
    }

    fun startMain(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Returns only once the map holds at least one marker; if no station gives a marker, the
        // test fails after ten seconds.
        idleUntil { controller.get().map().markers.isNotEmpty() }
        return controller
    }

    /** Resumes the map screen until its coin toss picks the banner; each resume does with a chance of 70 in 101. */
    fun resumeUntilBannerShows(controller: ActivityController<MainActivity>): View {
        val banner = controller.get().findViewById<View>(R.id.adView)
        // With a 70 in 101 chance per try, all thirty tries fail with a chance of (31/101)^30,
        // about 4 in 10^16.
        repeat(30) {
            controller.pause().resume()
            // idleUntil { true } runs the queued main-thread work once, so the posted ad load
            // finishes before the banner is checked.
            idleUntil { true }
            if (banner.visibility == View.VISIBLE) return banner
        }
        throw AssertionError("banner never shown")
    }

    fun idleUntil(condition: () -> Boolean) {
        // The deadline is ten seconds of wall time from the first round.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Checked after the condition, so a condition met on the last round still passes; the
            // test fails only once the deadline passes unmet.
            assertTrue("condition not met in time", System.currentTimeMillis() < end)
            // Gives work on other threads time to post back before the next round.
            Thread.sleep(10)
        }
    }

    /** Lets an app handle the intents of an action, as an installed browser, dialer or map app would. */
    fun installAppFor(action: String, scheme: String) {
        // The component name is built from the action, so there is one fake handler per action; a
        // second call for the same action only adds another filter.
        val component = ComponentName("com.example.handler", "Handler$action")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            // The filter needs CATEGORY_DEFAULT, because startActivity adds that category to every
            // implicit intent it matches.
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    /** A user who installed long ago and has launched the app often; MainActivity's ad conditions hold. */
    fun loyalUser() {
        setInstalledDaysAgo(40)
        prefs.edit().putInt("launchCount", 25).commit()
    }

    fun setInstalledDaysAgo(days: Long) {
        // For example, 40 days is 40 × 86,400,000 = 3,456,000,000 ms before now; days is a Long,
        // so the product does not overflow Int.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - days * 24 * 3600 * 1000
    }

    /**
     * getDeclaredField finds only fields declared on that class, not inherited ones; isAccessible
     * opens private ones.
     */
    private fun staticField(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /**
     * The null target works only for static fields.
     */
    private fun setStatic(owner: Class<*>, name: String, value: Any?) = staticField(owner, name).set(null, value)
}

/**
 * getMapAsync delivers through a posted callback, so one idle of the main looper is needed before
 * map is set; the !! fails if the fragment has no view yet.
 */
fun MainActivity.map(): GoogleMap {
    var map: GoogleMap? = null
    (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return map!!
}

/**
 * Builds the info-window contents through the app's adapter; the !! fail if no adapter is set or
 * it returns null.
 */
fun GoogleMap.infoWindow(marker: Marker) = infoWindowAdapter!!.getInfoContents(marker)!!

/**
 * Finds the first marker whose info window shows exactly this name, building one window per marker
 * checked.
 */
fun GoogleMap.markerNamed(name: String): Marker? =
    markers.find { infoWindow(it).findViewById<TextView>(R.id.stationName).text == name }

/**
 * Reads the title from appcompat's alertTitle view; the !! fails if the dialog has no such view.
 */
fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
