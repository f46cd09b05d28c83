/*
 * Checks the map screen: its controls and title, and which stations become markers and in which
 * hue. It also checks the info window banners and distances, the map type buttons, and that the
 * camera and map type survive a restart or recreate. Markers are identified through their info
 * windows, so each marker must still show its own station's name. The location dot and distances
 * need both the setting and the permission. Withdrawing the permission turns the setting off at
 * the next resume.
 */
package com.gartaria.alt.fuel.stations

import android.Manifest
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MapScreenTest : AppTestBase() {
    /**
     * Maps each marker's info window name to its icon hue; if a name repeats, only its last hue is
     * kept.
     */
    private fun hues(map: GoogleMap) = map.markers.associate {
        map.infoWindow(it).findViewById<TextView>(R.id.stationName).text.toString() to it.options.icon!!.hue
    }

    @Test
    fun mapScreenOpensWithItsControls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map) is SupportMapFragment)
        assertNotNull(activity.findViewById<View>(R.id.progressBar))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapTypeNormalButton).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapTypeSatelliteButton).visibility)
        assertNotNull(activity.findViewById<View>(R.id.adView))
        assertEquals("CNG Stations", activity.title)
    }

    @Test
    fun bundledStationsShowAsMarkersWithPlannedAndPrivateOffByDefault() {
        val map = startMain().get().map()
        // By default only public, open stations show, green when open and red when temporarily
        // unavailable.
        assertEquals(mapOf("Prairie Wind CNG" to BitmapDescriptorFactory.HUE_GREEN,
            "Canyon Road CNG" to BitmapDescriptorFactory.HUE_RED), hues(map))
        val marker = map.markers[0]
        // The pin is anchored near its bottom, at 0.95 of its height.
        assertEquals(0.95f, marker.options.anchorV)
    }

    @Test
    fun plannedAndPrivateStationsShowWhenTheirSettingsAreOn() {
        prefs.edit().putBoolean("show_planned_stations", true).putBoolean("show_non_public_stations", true).commit()
        val hues = hues(startMain().get().map())
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, hues["Mesa Clean Fuels"])
        assertEquals(BitmapDescriptorFactory.HUE_BLUE, hues["Lakeside Fleet Yard"])
        // Planned stations show orange and private ones blue, four markers in all.
        assertEquals(4, hues.size)
    }

    @Test
    fun stationsWithoutUsableCoordinatesAreSkippedAndTagsStillPointAtTheirStations() {
        // A header-like row, a latitude that is not a number and an empty longitude must each be
        // skipped.
        addStation("name" to "Header Row", "latitude" to "Latitude", "longitude" to "Longitude")
        addStation("name" to "Not A Number", "latitude" to "north", "longitude" to "-90.0")
        addStation("name" to "Empty Longitude", "latitude" to "40.0", "longitude" to "")
        addStation("name" to "Last Good", "latitude" to "35.0", "longitude" to "-90.0")
        val map = startMain().get().map()
        // The last good station still shows its own name, so skipped rows do not shift which
        // station a marker points at.
        assertEquals(setOf("Prairie Wind CNG", "Canyon Road CNG", "Last Good"), hues(map).keys)
    }

    @Test
    fun infoWindowShowsNameBannersAndPlannedDate() {
        prefs.edit().putBoolean("show_planned_stations", true).putBoolean("show_non_public_stations", true).commit()
        addStation("name" to "Someday CNG", "statusCode" to "P", "expectedDate" to "Spring 2027", "latitude" to "36.0", "longitude" to "-96.0")
        val map = startMain().get().map()
        fun banners(name: String) = map.infoWindow(map.markerNamed(name)!!).let {
            // The private banner, the unavailable banner, the real-time status and the distance,
            // in that order; none of these stations shows the last two.
            listOf(R.id.stationPrivateBanner, R.id.stationUnavailableBanner, R.id.realtimeStatus, R.id.distance)
                .map { id -> it.findViewById<View>(id).visibility == View.VISIBLE }
        }
        assertEquals(listOf(false, false, false, false), banners("Prairie Wind CNG"))
        assertEquals(listOf(true, false, false, false), banners("Lakeside Fleet Yard"))
        assertEquals(listOf(false, true, false, false), banners("Canyon Road CNG"))
        val planned = map.infoWindow(map.markerNamed("Mesa Clean Fuels")!!).findViewById<TextView>(R.id.stationUnavailableBanner)
        assertEquals("Planned, expected to open 3/1/27", planned.text.toString())
        val someday = map.infoWindow(map.markerNamed("Someday CNG")!!).findViewById<TextView>(R.id.stationUnavailableBanner)
        // An expected date that cannot be read shows as unknown.
        assertEquals("Planned, expected to open unknown", someday.text.toString())
    }

    @Test
    fun mapTypeButtonsSwitchTheMapAndTheChoiceIsKept() {
        val controller = startMain()
        val activity = controller.get()
        val satellite = activity.findViewById<ImageButton>(R.id.mapTypeSatelliteButton)
        satellite.performClick()
        // The satellite button gives the hybrid type and tints itself with the primary colour,
        // while the normal button stays untinted.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, activity.map().mapType)
        val primary = PorterDuffColorFilter(activity.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        assertEquals(primary, satellite.colorFilter)
        assertFalse(primary == activity.findViewById<ImageButton>(R.id.mapTypeNormalButton).colorFilter)

        // After recreating, the hybrid type is kept, and the normal button switches back and takes
        // the tint.
        val recreated = controller.recreate().get()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, recreated.map().mapType)
        recreated.findViewById<ImageButton>(R.id.mapTypeNormalButton).performClick()
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, recreated.map().mapType)
        assertEquals(primary, recreated.findViewById<ImageButton>(R.id.mapTypeNormalButton).colorFilter)
    }

    @Test
    fun firstRunShowsTheContiguousUsaAndTheCameraIsRestoredAfterARestart() {
        val controller = startMain()
        val camera = controller.get().map().cameraPosition
        // With no saved camera, the first run centres on the contiguous USA.
        assertEquals(37.05, camera.target.latitude, 1e-9)
        assertEquals(-95.65, camera.target.longitude, 1e-9)

        val map = controller.get().map()
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
            com.google.android.gms.maps.model.CameraPosition(com.google.android.gms.maps.model.LatLng(41.0, -96.0), 9f, 10f, 45f)))
        // After the screen is destroyed, the next start restores its camera with zoom 9, tilt 10
        // and bearing 45.
        controller.pause().stop().destroy()

        val restarted = startMain().get().map().cameraPosition
        assertEquals(41.0, restarted.target.latitude, 1e-9)
        assertEquals(-96.0, restarted.target.longitude, 1e-9)
        assertEquals(listOf(9f, 10f, 45f), listOf(restarted.zoom, restarted.tilt, restarted.bearing))
        // The restore asks for the stations again a second later.
        val looper = shadowOf(Looper.getMainLooper())
        // The next task is due 900 to 1000 ms from now, and after one second of idling nothing is
        // left.
        assertTrue(looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() in 900..1000)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun myLocationSettingShowsTheDotAndDistanceUntilThePermissionIsWithdrawn() {
        prefs.edit().putBoolean("show_my_location", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // The device is placed at Prairie Wind's latitude, 0.2655 degrees of longitude west of
            // it.
            latitude = 41.2565
            longitude = -96.2
            time = System.currentTimeMillis()
        })
        val controller = startMain()
        val map = controller.get().map()
        assertTrue(map.isMyLocationEnabled)
        val distance = map.infoWindow(map.markerNamed("Prairie Wind CNG")!!).findViewById<TextView>(R.id.distance)
        assertEquals(View.VISIBLE, distance.visibility)
        // Worked check: 0.2655 degrees times about 69.17 miles per degree times cos 41.26 degrees
        // (about 0.752) gives about 13.8 miles. The far station shows whole miles.
        assertEquals("13.8 mi away", distance.text.toString())
        assertEquals("474 mi away", map.infoWindow(map.markerNamed("Canyon Road CNG")!!)
            .findViewById<TextView>(R.id.distance).text.toString())

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The resume finds the permission gone, turns the setting off and hides the distances.
        controller.pause().resume()
        assertFalse(prefs.getBoolean("show_my_location", true))
        assertEquals(View.GONE, map.infoWindow(map.markers[0]).findViewById<View>(R.id.distance).visibility)
    }

    @Test
    fun myLocationIsOffWithoutTheSetting() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission alone does not turn on the dot while the setting is off.
        assertFalse(startMain().get().map().isMyLocationEnabled)
    }
}
