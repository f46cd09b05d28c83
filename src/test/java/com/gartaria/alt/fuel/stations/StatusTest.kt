/*
 * Feeds a realtime hydrogen status body straight into the app's status request and checks the
 * effect on the map. Fresh data turns a station with a down dispenser yellow and fills its info
 * window with status and inventory for each pressure. Data 121 minutes old, or a last download
 * over an hour old, leaves the marker green and the status row hidden. The last test checks that
 * in this CNG variant no request queue is ever created.
 */
package com.gartaria.alt.fuel.stations

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.android.volley.NetworkResponse
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class StatusTest : AppTestBase() {
    /**
     * Feed timestamps are Unix seconds, hence the division of the millisecond clock.
     */
    private val nowSeconds get() = System.currentTimeMillis() / 1000

    /**
     * The timestamp goes into each station's m field. Only station 77 matches the row the test
     * adds; 78 has no matching row and appears only in the parsed statuses.
     */
    private fun feed(updated: Long) = """{
        "101": {"n": {"s": "77", "s3": "1", "s7": "3", "c3": "12.5kg", "c7": "18.999kg", "e3": true, "e7": true, "m": $updated}},
        "102": {"n": {"s": "78", "s3": "1", "s7": "1", "e3": false, "e7": true, "m": $updated}}}"""

    /** Hands the feed body to the status request as Volley does once the feed arrives. */
    private fun parse(viewModel: MainViewModel, body: String) {
        // parseNetworkResponse is protected in Volley's Request, so reflection calls it directly
        // instead of sending a network request. Its return value is dropped; only its effect on
        // the view model is checked.
        HydrogenStatusRequest::class.java.getDeclaredMethod("parseNetworkResponse", NetworkResponse::class.java)
            .apply { isAccessible = true }.invoke(HydrogenStatusRequest(viewModel), NetworkResponse(body.toByteArray()))
    }

    /** Starts the map with a station that has a realtime status id and hands the status request a feed body. */
    private fun receiveFeed(body: String): Pair<MainActivity, MainViewModel> {
        // hydrogenStatusId 77 ties this row to the feed's station 77.
        addStation("name" to "Harbor Hydrogen", "latitude" to "33.7", "longitude" to "-118.2", "statusCode" to "E",
            "accessCode" to "public", "hydrogenStatusId" to "77")
        // startMain waits for markers, so the map is drawn before the feed is parsed.
        val activity = startMain().get()
        val viewModel = ViewModelProvider(activity).get(MainViewModel::class.java)
        parse(viewModel, body)
        // Waits until the view model records a download time, which is the sign that parsing has
        // finished.
        idleUntil { viewModel.stationStatusesLastUpdated.value != null }
        return activity to viewModel
    }

    @Test
    fun feedIsParsedIntoTheViewModelAndTheDownStationTurnsYellow() {
        val (activity, viewModel) = receiveFeed(feed(nowSeconds))
        assertEquals(setOf("77", "78"), viewModel.stationStatuses!!.map { it.stationNumber }.toSet())
        assertNotNull(viewModel.stationStatusesLastUpdated.value)
        val map = activity.map()
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, map.markerNamed("Harbor Hydrogen")!!.options.icon!!.hue)
        // Prairie Wind CNG is not added here, so it comes from rows already in the database; it
        // has no realtime status and stays green.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.markerNamed("Prairie Wind CNG")!!.options.icon!!.hue)

        val window = map.infoWindow(map.markerNamed("Harbor Hydrogen")!!)
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.realtimeStatus).visibility)
        // Inventories drop their fraction: 12.5kg shows as 12kg and 18.999kg as 18kg, so the value
        // is cut rather than rounded up.
        assertEquals(listOf("Online", "12kg", "Offline", "18kg"), listOf(R.id.h35Status, R.id.h35Inventory, R.id.h70Status, R.id.h70Inventory)
            .map { window.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun staleStatusesAreNotShown() {
        // 121 minutes before now is just past two hours, which counts as stale.
        val (activity, viewModel) = receiveFeed(feed(nowSeconds - 121 * 60))
        val map = activity.map()
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.markerNamed("Harbor Hydrogen")!!.options.icon!!.hue)
        assertEquals(View.GONE, map.infoWindow(map.markerNamed("Harbor Hydrogen")!!).findViewById<View>(R.id.realtimeStatus).visibility)

        parse(viewModel, feed(nowSeconds))
        // Backdating the last download by 61 minutes makes even fresh feed entries count as stale.
        viewModel.stationStatusesLastUpdated.value = System.currentTimeMillis() - 61 * 60 * 1000
        assertEquals("the last download is over an hour old", BitmapDescriptorFactory.HUE_GREEN,
            map.markerNamed("Harbor Hydrogen")!!.options.icon!!.hue)
    }

    @Test
    fun cngFlavorSendsNoStatusRequest() {
        startMain().pause().resume()
        // mRequestQueue is private, so reflection reads it; a null value after a pause and resume
        // means the queue was never created.
        val queue = RequestQueueHelper::class.java.getDeclaredField("mRequestQueue").apply { isAccessible = true }
        assertFalse(VariantHelper.isHydrogenVariant())
        assertEquals(null, queue.get(RequestQueueHelper))
    }
}
