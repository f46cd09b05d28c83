/*
 * Opens station sheets from map info windows. It checks the rows each station fills, the banners
 * and buttons that show, and the intents the buttons start. Coded fields turn into readable names,
 * while unknown codes pass through trimmed. Unreadable dates hide their row or show as unknown.
 * With no app installed for an intent, a button shows a toast and starts nothing; after
 * installAppFor, the same click starts the activity.
 */
package com.gartaria.alt.fuel.stations

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DetailSheetTest : AppTestBase() {
    /**
     * Set by openSheet, so that later checks can read the intents this screen started.
     */
    private lateinit var activity: MainActivity

    /** Opens a station's sheet as a user does: its info window clicked on the map. */
    private fun openSheet(name: String): View {
        activity = startMain().get()
        val map = activity.map()
        map.onInfoWindowClickListener!!.onInfoWindowClick(map.markerNamed(name)!!)
        // The sheet appears only after the click's posted work runs, so the wait must end before
        // its view is read.
        idleUntil { activity.supportFragmentManager.fragments.any { it is DetailWindowDialog } }
        return activity.supportFragmentManager.fragments.filterIsInstance<DetailWindowDialog>().single().requireView()
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private val rowIds = intArrayOf(R.id.stationAddress, R.id.hoursValue, R.id.cardsAcceptedValue, R.id.facilityTypeValue,
        R.id.accessDetailValue, R.id.cngDispenserNumberValue, R.id.cngFillTypeValue, R.id.cngPsiValue,
        R.id.cngVehicleClassValue, R.id.lastConfirmedValue, R.id.lastUpdatedValue)

    /** The text of each address line and table row that shows. */
    private fun View.rowsShown() = rowIds.map { findViewById<TextView>(it) }
        .filter { (it.parent as? TableRow ?: it).visibility == View.VISIBLE }.map { it.text.toString() }

    @Test
    fun infoWindowClickOpensTheStationSheet() {
        val sheet = openSheet("Prairie Wind CNG")
        assertEquals("Prairie Wind CNG", sheet.findViewById<TextView>(R.id.stationName).text.toString())
        // Ten values for eleven ids: one of the two date rows stays hidden, so only one date
        // shows.
        assertEquals(listOf("1200 Harvest Rd\nOmaha, NE 68102", "24 hours daily", "Visa, MasterCard, American Express, Cash",
            "Gas station", "Card key after hours", "2", "Fast-fill", "3000, 3600", "Heavy-duty (class 6-8)", "10/2/26"),
            sheet.rowsShown())
        assertEquals(listOf(true, true, false, false, false),
            listOf(R.id.navigationButton, R.id.callButton, R.id.websiteButton, R.id.privateBanner, R.id.unavailableBanner)
                .map { sheet.shown(it) })
    }

    @Test
    fun sheetNamesEachStationsCodesAndShowsTheLaterDate() {
        // Planned and private stations stay off the map unless both of these settings are on.
        prefs.edit().putBoolean("show_planned_stations", true).putBoolean("show_non_public_stations", true).commit()
        val canyon = openSheet("Canyon Road CNG")
        assertEquals(listOf("3100 Canyon Rd\nDenver, CO 80202", "6am-10pm daily", "Discover, Debit", "Utility", "Call ahead", "2",
            "Fast-fill", "3600", "Passenger vehicles (class 1-2)", "9/1/26"), canyon.rowsShown())
        assertEquals("Temporarily unavailable", canyon.findViewById<TextView>(R.id.unavailableBanner).text.toString())

        val fleet = openSheet("Lakeside Fleet Yard")
        // Indices 2 to 8 skip the address and the hours and keep the seven coded rows.
        assertEquals(listOf("Proprietor Fleet Card", "Fleet garage", "Fleet customers only", "1", "Time-fill", "3600",
            "Medium-duty (class 3-5)"), fleet.rowsShown().subList(2, 9))
        assertEquals(true, fleet.shown(R.id.privateBanner))

        val planned = openSheet("Mesa Clean Fuels")
        // The planned station hides its hours, cards, access and dispenser rows, and also its call
        // button.
        assertEquals(listOf("880 Saguaro Blvd\nPhoenix, AZ 85004", "Truck stop", "Fast-fill and time-fill", "3600",
            "Passenger vehicles (class 1-2)", "11/10/26"), planned.rowsShown())
        assertEquals("Planned, expected to open 3/1/27", planned.findViewById<TextView>(R.id.unavailableBanner).text.toString())
        assertEquals(false, planned.shown(R.id.callButton))
    }

    @Test
    fun unknownCodesShowAsTheyAreAndUnreadableDatesShowNoDate() {
        prefs.edit().putBoolean("show_planned_stations", true).commit()
        addStation("name" to "Edge Case CNG", "streetAddress" to "1 Main St", "city" to "Tulsa", "state" to "OK",
            "latitude" to "36.15", "longitude" to "-95.99", "facilityType" to " PORT ", "accessDetailCode" to "CREDIT_CARD_ALWAYS",
            "cngFillType" to "X", "cngVehicleClass" to "ALL", "cardsAccepted" to "V Barter", "statusCode" to "P",
            "expectedDate" to "Spring 2027", "dateLastConfirmed" to "soon", "updatedAt" to "2026-01-01 10:00:00")
        val sheet = openSheet("Edge Case CNG")
        // The missing postal code leaves a trailing space. The padded facility code is trimmed but
        // not renamed. In the cards field the known code is named and the unknown word is kept.
        // Neither date row shows.
        assertEquals(listOf("1 Main St\nTulsa, OK ", "Visa, Barter", "PORT", "X", "ALL"), sheet.rowsShown())
        assertEquals("Planned, expected to open unknown", sheet.findViewById<TextView>(R.id.unavailableBanner).text.toString())
    }

    @Test
    fun navigationUrlFollowsTheNavigationAppSetting() {
        installAppFor(Intent.ACTION_VIEW, "https")
        // The "Other" setting falls back to the same link as Google Maps. Waze gets its comma
        // encoded as %2C, and every link carries the coordinates to seven decimals.
        for ((setting, url) in listOf(
            "Google Maps" to "https://www.google.com/maps/dir/?api=1&destination=41.2565000,-95.9345000",
            "Waze" to "https://www.waze.com/ul?ll=41.2565000%2C-95.9345000&navigate=yes",
            "Other" to "https://www.google.com/maps/dir/?api=1&destination=41.2565000,-95.9345000")) {
            prefs.edit().putString("navigation_app", setting).commit()
            openSheet("Prairie Wind CNG").findViewById<View>(R.id.navigationButton).performClick()
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun callOpensTheDialerOrSaysThereIsNone() {
        val sheet = openSheet("Prairie Wind CNG")
        sheet.findViewById<View>(R.id.callButton).performClick()
        // With no dialer installed, nothing starts and a toast says why.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No phone app is installed.", ShadowToast.getTextOfLatestToast())

        installAppFor(Intent.ACTION_DIAL, "tel")
        sheet.findViewById<View>(R.id.callButton).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The station's phone number goes into a tel: URI for ACTION_DIAL.
        assertEquals("tel:402-555-0140", dial.dataString)
    }

    @Test
    fun reportAProblemConfirmsThenOpensTheStationsEditPage() {
        val sheet = openSheet("Prairie Wind CNG")
        fun reportAndConfirm() {
            sheet.findViewById<View>(R.id.reportAProblemTextView).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling runs any work the confirm button posted before the toast or the started
            // activity is checked.
            shadowOf(Looper.getMainLooper()).idle()
        }
        reportAndConfirm()
        assertEquals("No web browser is installed.", ShadowToast.getTextOfLatestToast())

        installAppFor(Intent.ACTION_VIEW, "https")
        reportAndConfirm()
        // The link carries the station's id and opens its edit page.
        assertEquals("https://afdc.energy.gov/stations#/station/900001/edit", shadowOf(activity).nextStartedActivity.dataString)
    }
}
