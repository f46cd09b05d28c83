/*
 * Main map screen that draws stations from MainViewModel's paged Room data as colored Google Map
 * markers, with info windows showing realtime hydrogen status and distance. When the stations
 * LiveData changes, mStations is replaced and updateMapToShowStations clears and redraws every
 * marker, tagging each with its index into mStations. A new status timestamp triggers the same
 * redraw. Marker taps resolve back through that index in getInfoContents and onInfoWindowClick.
 * The camera position and map type are saved to default SharedPreferences on pause and restored in
 * onMapReady. onResume reapplies the location dot preference and asks StatusUpdateHelper for fresh
 * statuses.
 */
package com.gartaria.alt.fuel.stations

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.pellafen.shared.AdmobAdsActivity
import com.pellafen.shared.AdsActivity
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Acts as its own map-ready callback, info window adapter and info window click listener. It also
 * receives the detail dialog's navigate, website and phone choices.
 */
class MainActivity : AdmobAdsActivity(), OnMapReadyCallback,
    GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener,
    DetailWindowDialog.DetailDialogClickListener {

    /**
     * Null until onMapReady. Every map call goes through ?., so calls made before the map exists
     * (for example from onResume or a stations update) are skipped without effect.
     */
    private var mMap: GoogleMap? = null
    private lateinit var mSharedPreferences: SharedPreferences
    private lateinit var mViewModel: MainViewModel

    /**
     * Marker tags are indices into this list, so it is only replaced right before a full redraw,
     * as the stations observer does.
     */
    private var mStations: MutableList<Station> = ArrayList()
    /**
     * Holds the markers currently drawn. It is cleared together with the map in
     * updateMapToShowStations, and extremeBounds reads it.
     */
    private val mMarkers = ArrayList<Marker>()

    private lateinit var progressBar: ProgressBar
    /**
     * Non-null only while the intro dialog is open. The late price callback writes through it, so
     * a dismissed dialog is left alone.
     */
    private var mIntroDialogUpgradeButton: Button? = null

    /**
     * Filled in asynchronously by getLastKnownUserLocation. It stays null if the provider returns
     * no location, and then no distance is shown.
     */
    private var lastKnownUserLocation: Location? = null

    private lateinit var mapTypeNormalButton: ImageButton
    private lateinit var mapTypeSatelliteButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        progressBar = findViewById(R.id.progressBar)

        mapTypeNormalButton    = findViewById(R.id.mapTypeNormalButton)
        mapTypeSatelliteButton = findViewById(R.id.mapTypeSatelliteButton)

        setStatusBarColor(window)

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The provider scopes the model to this activity, so it and its stations survive
        // configuration changes such as rotation.
        mViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        mViewModel.isRefreshing.observe(
            this,
            Observer { isRefreshing: Boolean ->
                if (isRefreshing) {
                    progressBar.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.INVISIBLE
                }
            }
        )
        // snapshot() copies only the items the PagedList has loaded so far. Each new list also
        // ends the refreshing spinner.
        mViewModel.stations.observe(
            this,
            Observer { stations: PagedList<Station> ->
                mViewModel.setRefreshing(false)
                mStations = stations.snapshot().toMutableList()
                updateMapToShowStations()
            }
        )
        // Build the map.
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Requests the legacy renderer before getMapAsync, so the map is created with that
        // renderer.
        MapsInitializer.initialize(
            this.applicationContext, MapsInitializer.Renderer.LEGACY, null
        )
        // onMapReady runs later on the main thread. Until then mMap stays null.
        mapFragment.getMapAsync(this)

        // Show the intro dialog during the first few launches
        if (!Preferences.wasLaunchCountIncrementedToday(this) &&
            Preferences.isFirstFewLaunches(this) &&
            savedInstanceState == null
        ) {
            // The null parent makes the layout inflate detached, so the dialog's setView supplies
            // its parent.
            val dialogIntroView = layoutInflater.inflate(R.layout.dialog_intro, null)
            // The && chain runs in order, and isFirstFewLaunches also bumps the stored launch
            // count and date. It is therefore skipped once the count was bumped today, so the
            // count rises at most once per day. Counts 0 through 3 pass, so the dialog appears on
            // up to four days. On a recreation (savedInstanceState not null) the count can still
            // be bumped while the dialog stays hidden.
            val textView = dialogIntroView.findViewById<TextView>(R.id.introTextView)
            textView.text = getString(R.string.intro_text, "")
            if (AdsActivity.mIsAdvertisingDisabled != true) {
                // Show the price if it is already known; otherwise the price query below fills it in.
                val upgradeButton = dialogIntroView.findViewById<Button>(R.id.upgradeNowButton)
                upgradeButton.text =
                    if (AdsActivity.adRemovalPrice.isNullOrEmpty()) getString(R.string.upgrade_now_button) else
                        getString(R.string.upgrade_now_with_price, AdsActivity.adRemovalPrice)
                upgradeButton.visibility = View.VISIBLE
                upgradeButton.setOnClickListener {
                    removeAds()
                }
                mIntroDialogUpgradeButton = upgradeButton
                if (AdsActivity.adRemovalPrice.isNullOrEmpty()) {
                    // We will want the price of the dialog button to show in the user's
                    // native currency. Launch the query now.
                    // If we already have the price from elsewhere, then this works
                    // because this code block won't execute.
                    val skuId = getString(R.string.disable_ads_sku_id)
                    // The callback may arrive off the main thread, hence runOnUiThread. It writes
                    // through the nullable field, so a dialog dismissed before the price arrives
                    // is not touched.
                    retrievePrice(skuId) { skuPriceString ->
                        runOnUiThread {
                            mIntroDialogUpgradeButton?.text =
                                getString(R.string.upgrade_now_with_price, skuPriceString)
                        }
                    }
                }
            }
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.welcome_title, getString(R.string.app_name)))
                .setView(dialogIntroView)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener { dialog: DialogInterface? ->
                    mIntroDialogUpgradeButton = null
                }
                .show()
        }

        mViewModel.stationStatusesLastUpdated.observe(this) { lastUpdatedTimestamp ->
            // We re-render the map when we receive new station status data.
            // The lastUpdatedTimestamp itself is not used here.
            updateMapToShowStations()
        }
    }

    override fun onPause() {
        super.onPause()
        saveMapPosition() // Store user zoom and scroll location so user returns to same map view.
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on each resume so that changes to the setting or the location permission made
        // elsewhere take effect.
        enableMyLocationDot()

        // Get any changed status updates
        StatusUpdateHelper.update(this, mViewModel)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_options_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_about -> {
                startActivityForResult(Intent(this, AboutActivity::class.java), 89)
                return true
            }

            // Asks for confirmation before leaving the app for the station submission web form. If
            // nothing can open the link, a toast is shown instead.
            R.id.menu_item_add_station -> {
                val dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.add_new_station_dialog_title)
                    .setMessage(R.string.add_new_station_dialog_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        launchAppIfAvailable(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://afdc.energy.gov/stations#/station/new")
                            ),
                            R.string.error_web_app_not_found
                        )
                    }
                dialog.show()
                return true
            }

            R.id.menu_item_settings -> {
                startActivityForResult(
                    Intent(this, SettingsActivity::class.java),
                    SETTINGS_ACTIVITY_REQUEST_CODE
                )
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returning from settings with RESULT_OK redraws the markers, so the planned and private
     * station preferences take effect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SETTINGS_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                updateMapToShowStations()
            }
        }
    }

    /**
     * Saves the state of the map when the activity is paused.
     */
    private fun saveMapPosition() {
        // Every value is null while mMap is null. The early return below then leaves the
        // previously saved camera untouched.
        val latitude = mMap?.cameraPosition?.target?.latitude
        val longitude = mMap?.cameraPosition?.target?.longitude
        val bearing = mMap?.cameraPosition?.bearing
        val tilt = mMap?.cameraPosition?.tilt
        val zoom = mMap?.cameraPosition?.zoom
        if (latitude == null || longitude == null || bearing == null || tilt == null || zoom == null) {
            return
        }
        // SharedPreferences has no double type, so the coordinates are stored as raw long bits to
        // keep full precision. getDouble reverses this.
        putDouble(mSharedPreferences.edit(), MAP_CAMERA_TARGET_LATITUDE_PREFERENCE_KEY, latitude)
            .apply()
        putDouble(mSharedPreferences.edit(), MAP_CAMERA_TARGET_LONGITUDE_PREFERENCE_KEY, longitude)
            .apply()
        mSharedPreferences.edit().putFloat(MAP_CAMERA_BEARING_PREFERENCE_KEY, bearing).apply()
        mSharedPreferences.edit().putFloat(MAP_CAMERA_TILT_PREFERENCE_KEY, tilt).apply()
        mSharedPreferences.edit().putFloat(MAP_CAMERA_ZOOM_LEVEL_PREFERENCE_KEY, zoom).apply()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap?.uiSettings?.isMapToolbarEnabled = false
        mMap?.uiSettings?.isZoomControlsEnabled = true
        mMap?.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                this,
                R.raw.custom_map_style
            )
        )
        mMap?.setInfoWindowAdapter(this)
        mMap?.setOnInfoWindowClickListener(this)

        // Load the existing map type (prior to rotation), or the default
        // MAP_TYPE_NORMAL for first-time users
        setMapType(mSharedPreferences.getInt(MAP_TYPE_PREFERENCE_KEY, GoogleMap.MAP_TYPE_NORMAL))

        // The camera is restored before the location dot is enabled. Restoring either moves to the
        // saved camera or shows the contiguous USA.
        restoreLastSavedPosition()
        enableMyLocationDot()
    }

    private fun isLocationPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * If the show_my_location setting is on but fine location permission is missing, the setting
     * is switched back off and the dot is left as it was. isMyLocationEnabled is only set to true
     * after the permission check, because the map throws SecurityException without it.
     */
    private fun enableMyLocationDot() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (sharedPreferences.getBoolean("show_my_location", false)) {
            if (!isLocationPermissionGranted()) {
                sharedPreferences.edit()
                    .putBoolean("show_my_location", false)
                    .apply()
                return
            }
            // Starts an asynchronous lookup. lastKnownUserLocation is filled in later, not before
            // the next line runs.
            getLastKnownUserLocation()
            mMap?.isMyLocationEnabled = true
        } else {
            mMap?.isMyLocationEnabled = false
        }
    }

    // Sets the map view to where it was before it was rotated, recreated, etc.
    private fun restoreLastSavedPosition() {
        // Unsaved coordinates read back as 0.0. The check below treats 0.0 latitude or longitude
        // as nothing saved.
        val savedCameraLatitude = getDouble(mSharedPreferences, MAP_CAMERA_TARGET_LATITUDE_PREFERENCE_KEY, 0.0)
        val savedCameraLongitude = getDouble( mSharedPreferences, MAP_CAMERA_TARGET_LONGITUDE_PREFERENCE_KEY, 0.0)
        val savedCameraBearing  = mSharedPreferences.getFloat(MAP_CAMERA_BEARING_PREFERENCE_KEY, 0f)
        val savedCameraTilt     = mSharedPreferences.getFloat(MAP_CAMERA_TILT_PREFERENCE_KEY, 0f)
        val savedCameraZoomLevel= mSharedPreferences.getFloat(MAP_CAMERA_ZOOM_LEVEL_PREFERENCE_KEY, 0f)

        // A saved camera is only used if both coordinates are nonzero and the zoom lies within the
        // map's own minimum and maximum zoom.
        mMap?.let { map ->
            val validCamera = savedCameraLatitude != 0.0 &&
                savedCameraLongitude != 0.0 &&
                savedCameraZoomLevel>=map.minZoomLevel &&
                savedCameraZoomLevel<=map.maxZoomLevel
            if (validCamera)  {
                val initialPosition = CameraPosition.Builder()
                    .target(LatLng(savedCameraLatitude, savedCameraLongitude))
                    .zoom(savedCameraZoomLevel)
                    .bearing(savedCameraBearing)
                    .tilt(savedCameraTilt)
                    .build()
                mMap?.moveCamera(CameraUpdateFactory.newCameraPosition(initialPosition))
                Log.d(TAG, "Requesting previously shown stations")
                performAfterDelay(1000){
                    mViewModel.fetchData()
                }
            }
            else {
                moveCameraToLatLngBounds(contiguousUsa) //show this to new users
            }
        }
    }

    /**
     * The getter builds a new LatLngBounds on every access.
     */
    private val contiguousUsa: LatLngBounds
        get() {
            return LatLngBounds(
                LatLng(24.8, -124.7),  // Southwest corner
                LatLng(49.3, -66.6) // Northeast corner
            )
        }

    /**
     * Update the map camera to encompass the latitude/longitude bounds.
     * @param latLngBounds The bounds.
     */
    private fun moveCameraToLatLngBounds(latLngBounds: LatLngBounds) {
        if (mMap != null) {
            // Passing the display width and height lets newLatLngBounds work before the map view
            // has been laid out. The bounds are fitted to the full screen size, not to the map
            // view's own size.
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                latLngBounds,
                resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels,
                getPaddingPx()
            )
            mMap?.moveCamera(cameraUpdate)
        }
    }

    /**
     * Camera bounds provided to the `moveCamera()` function are measured in pixels
     * rather than density-independent pixels, so to add padding around the bounds
     * we multiply percentage of the larger canvas dimension.
     *
     * @return The padding value in pixels.
     */
    private fun getPaddingPx(): Int {
        // Padding is 15 percent of the larger screen side. For example, 1080 x 2400 gives 2400 ×
        // 0.15 = 360 px.
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        val largestDimension = if (width > height) width else height
        return (largestDimension * 0.15).toInt()
    }

    private fun updateMapToShowStations() {
        // The map is cleared before the empty check, so an empty station list leaves a map with no
        // markers.
        mMap?.clear()
        mMarkers.clear()
        if (mStations.isEmpty()) {
            Log.e(TAG, "No stations to show.")
            return
        }
        Log.e(TAG, "updateMapToShowStations(): Displaying " + mStations.size + " stations.")
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isShowPlannedStations =
            sharedPreferences.getBoolean("show_planned_stations", false)
        val isShowNonPublicStations =
            sharedPreferences.getBoolean("show_non_public_stations", false)
        // The tag is the position in mStations, not the count of drawn markers. Skipped stations
        // leave gaps, and getStationForMarker still finds the right station.
        for ((stationListIndex, station) in mStations.withIndex()) {
            val lat: String? = station.latitude
            val lng: String? = station.longitude
            if (lat == "Latitude" || lat == null || lng == null || lat.isEmpty() || lng.isEmpty()) {
                // Skip entries without usable coordinates, including the literal text "Latitude"
                continue
            }
            // Planned stations ("P") are hidden unless the show_planned_stations setting is on.
            if (station.statusCode == "P" && !isShowPlannedStations) {
                continue
            }
            if (station.accessCode == "private" && !isShowNonPublicStations) {
                // Don't show private stations unless enabled in settings
                continue
            }
            // The first matching case wins. A private planned station shown through the settings
            // is orange, not blue. Only green stations go on to the realtime check.
            var icon = when {
                station.statusCode == "T"    -> BitmapDescriptorFactory.HUE_RED    // Under construction or temporarily unavailable
                station.statusCode == "P"    -> BitmapDescriptorFactory.HUE_ORANGE // Planned
                station.accessCode == "private" -> BitmapDescriptorFactory.HUE_BLUE   // Private station
                else -> BitmapDescriptorFactory.HUE_GREEN  // Public and available
            }

            // If this is a public station and it's open, check the realtime status
            if (icon == BitmapDescriptorFactory.HUE_GREEN && !isStationStatusTooOld(station)) {
                // A station turns yellow when either pressure it offers is not STATUS_ONLINE. For
                // example, stationOffersH70 true with statusH70 equal to STATUS_LIMITED gives
                // yellow. A pressure whose offers flag is null or false is ignored. A station with
                // no matching status stays green.
                mViewModel.stationStatuses?.let {
                    val status = it.find { it.stationNumber == station.hydrogenStatusId }
                    if (status != null) {
                        val h35IsNotAvailable = status.stationOffersH35 == true && status.statusH35 != STATUS_ONLINE
                        val h70IsNotAvailable = status.stationOffersH70 == true && status.statusH70 != STATUS_ONLINE
                        if (h35IsNotAvailable || h70IsNotAvailable) {
                            icon = BitmapDescriptorFactory.HUE_YELLOW
                        }
                    }
                }
            }

            try {
                mMap?.addMarker(
                    MarkerOptions()
                        .position(LatLng(lat.toDouble(), lng.toDouble()))
                        .icon(BitmapDescriptorFactory.defaultMarker(icon))
                        // since the pin is drawn above the relevant location, push the anchor down to show true position
                        .anchor(0.5f, 0.95f)
                )?.let {
                    it.tag = stationListIndex
                    mMarkers.add(it)
                }
            } catch (e: NumberFormatException) {
                Log.e(TAG, "Couldn't read lat/long for station name: " + station.name)
            }
        }
    }

    /**
     * The bounds of the visible markers extreme points.
     * @return The LatLngBounds.
     */
    private fun extremeBounds(): LatLngBounds {
        // Each ?: return handles an empty mMarkers by returning the contiguous USA. Otherwise the
        // four extreme markers span the same box as all markers.
        val points = listOf(
            mMarkers.minByOrNull { it.position.latitude } ?: return contiguousUsa,
            mMarkers.maxByOrNull { it.position.latitude } ?: return contiguousUsa,
            mMarkers.minByOrNull { it.position.longitude } ?: return contiguousUsa,
            mMarkers.maxByOrNull { it.position.longitude } ?: return contiguousUsa
        )
        val latLngBoundsBuilder = LatLngBounds.builder()
        for (point in points) {
            latLngBoundsBuilder.include(LatLng(point.position.latitude, point.position.longitude))
        }
        return latLngBoundsBuilder.build()
    }

    /**
     * Returning null keeps the default info window frame, and the map then calls getInfoContents
     * for the inner view.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    /**
     * Renders the station summary inside the info window. Tapping the info window
     * opens a detail dialog; see onInfoWindowClick().
     */
    override fun getInfoContents(marker: Marker): View? {
        // Use the custom layout R.layout.map_marker_callout which renders inside an info window
        val infoWindow = layoutInflater.inflate(R.layout.map_marker_callout, null)
        // Relies on the Int tag set in updateMapToShowStations. The tag still matches mStations
        // because every replacement of mStations is followed by a redraw.
        val station = getStationForMarker(marker)

        // Get references to the views which will show the station status
        val stationNameTextView = infoWindow.findViewById<TextView>(R.id.stationName)
        val stationPrivateTextView = infoWindow.findViewById<TextView>(R.id.stationPrivateBanner)
        val stationUnderConstructionTextView =
            infoWindow.findViewById<TextView>(R.id.stationUnavailableBanner)
        val realtimeStatusLinearLayout = infoWindow.findViewById<LinearLayout>(R.id.realtimeStatus)
        val distanceToStationTextView = infoWindow.findViewById<TextView>(R.id.distance)

        // Get the data for these views from the station object
        val name = station.name
        // A blank or null name leaves the name view as inflated.
        if (name != null && !name.isBlank()) {
            stationNameTextView.text = station.name
            stationNameTextView.visibility = View.VISIBLE
        }
        if (station.accessCode == "private") {
            stationPrivateTextView.visibility = View.VISIBLE
        }

        // Status "T" shows the unavailable banner as inflated. "P" replaces its text with an
        // opening date message. Other codes leave the banner as inflated.
        when (station.statusCode) {
            "T" -> {
                stationUnderConstructionTextView.visibility = View.VISIBLE
            }
            "P" -> {
                // Show the estimated opening date, if available
                stationUnderConstructionTextView.text = station.expectedDate?.takeIf { it.isNotBlank() }?.let { expectedDateString ->
                    // Convert YYYY-MM-DD to the locale's short date format; a date in another form shows as "unknown"
                    val parsedDate = try { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expectedDateString.trim()) } catch (e: ParseException) { null }
                    // If the expected date cannot be parsed, the text shows "unknown" inside the
                    // with-date message. A null or blank expectedDate uses the no-date message
                    // instead.
                    val dateString = parsedDate?.let { DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(it) } ?: "unknown"
                    getString(R.string.station_under_construction_with_opening_date, dateString)
                } ?: getString(R.string.station_under_construction_no_opening_date)

                stationUnderConstructionTextView.visibility = View.VISIBLE
                stationUnderConstructionTextView.setTextColor(getColor(R.color.colorAccent))
            }
        }

        // Show the realtime status
        showStationStatus(realtimeStatusLinearLayout, station)

        // Show the distance from the user's current location, if applicable
        showDistanceToStation(distanceToStationTextView, station)

        return infoWindow
    }

    /**
     * The success listener runs later on the main thread, so an info window opened before it fires
     * shows no distance.
     */
    private fun getLastKnownUserLocation() {
        if (!isLocationPermissionGranted()) {
            return
        }
        try {
            val locationResult = LocationServices.getFusedLocationProviderClient(this)
                .lastLocation
            locationResult.addOnSuccessListener { location: Location? ->
                // Remember the device location for the distance display.
                lastKnownUserLocation = location
            }
        } catch (ignore: SecurityException) {
            Log.e(TAG, "Caught SecurityException trying to get location")
        }
    }

    /**
     * Applies two staleness rules. The first is global: more than 60 minutes since the last
     * successful download. A null timestamp, meaning no download yet, passes this test. The second
     * is per station: that station's lastUpdate is missing or older than 120 minutes. A station
     * with no matching status entry passes both rules.
     */
    private fun isStationStatusTooOld(station: Station?): Boolean {
        // If the last successful data download was more than 60 minutes ago, display no status at all
        val lastUpdated = mViewModel.stationStatusesLastUpdated.value
        if (lastUpdated != null) {
            val msSinceUpdate = Date().time - lastUpdated
            if (msSinceUpdate > TimeUnit.MINUTES.toMillis(60)) {
                Log.e(TAG, "Last successful data download was more than sixty minutes ago")
                return true
            }
        }

        // First, if the status update for the particular station was too old or the timestamp
        // wasn't provided, don't show any status for the station as the data isn't reliable
        mViewModel.stationStatuses?.firstOrNull { it.stationNumber == station?.hydrogenStatusId }
            ?.let {
                // Dividing the current time by 1000 puts it in seconds to match lastUpdate. For
                // example, a lastUpdate 7300 s ago exceeds 7200 s, so the status counts as too
                // old.
                if (it.lastUpdate == null || (Date().time / 1000 - it.lastUpdate!!) > TimeUnit.MINUTES.toSeconds(
                        120
                    )
                ) {
                    val minutesSinceUpdate = it.lastUpdate?.let { lastUpdate ->
                        TimeUnit.SECONDS.toMinutes((Date().time / 1000) - lastUpdate)
                    }
                    Log.e(TAG, "Status timestamps are too old, indicate latest update was ${minutesSinceUpdate} minutes ago")
                    return true
                }
            }
        return false
    }

    /**
     * Display the station status (e.g., online, maintenance) if available on the provided view.
     * @param linearLayout The LinearLayout to which the station status will display.
     * @param station The station to display.
     */
    private fun showStationStatus(linearLayout: View, station: Station) {
        Log.e(TAG, "#### showStationStatus(): station=" + station.name + ", hydrogenStatusId=" + station.hydrogenStatusId)

        if (isStationStatusTooOld(station)) {
            return
        }

        val stationStatuses = mViewModel.stationStatuses
        Log.e(TAG, "#### showStationStatus(): mViewModel.stationStatuses.size=" + stationStatuses?.size.toString())
        // The layout is only made visible when a matching status exists. Otherwise the realtime
        // block keeps its inflated visibility.
        stationStatuses?.find { stationStatusItem ->
            stationStatusItem.stationNumber == station.hydrogenStatusId
        }?.let { stationStatus ->
            Log.e(TAG, "##### h70 status=" + stationStatus.statusH70 + " h35 status=" + stationStatus.statusH35 +  " offersh70=" + stationStatus.stationOffersH70 + " offersh35=" + stationStatus.stationOffersH35 + " inventoryh70=" + stationStatus.inventoryH70 + " inventory h35=" + stationStatus.inventoryH35)

            // Inventory strings are shown with the fractional kilograms cut off. Text that is not
            // a number stays unchanged.
            linearLayout.findViewById<TextView>(R.id.h35Inventory).text = truncateKgDecimals(stationStatus.inventoryH35)
            linearLayout.findViewById<TextView>(R.id.h70Inventory).text = truncateKgDecimals(stationStatus.inventoryH70)

            // If this station offers H35 and we have a status for it, display it.
            if (stationStatus.stationOffersH35 == true) {
                val statusView = linearLayout.findViewById<TextView>(R.id.h35Status)
                // Any status value not listed in the branches below leaves the view's text and
                // colors as inflated.
                when (stationStatus.statusH35) {
                    STATUS_ONLINE -> {
                        // Online
                        statusView.text = getString(R.string.station_status_online)
                        statusView.setBackgroundColor(Color.GREEN)
                    }
                    STATUS_LIMITED -> {
                        // Low Fuel Level
                        statusView.text = getString(R.string.station_status_low_fuel)
                        statusView.setBackgroundColor(Color.YELLOW)
                    }
                    STATUS_OFFLINE, STATUS_ALSO_OFFLINE -> {
                        // Offline
                        statusView.text = getString(R.string.station_status_offline)
                        statusView.setBackgroundColor(getColor(R.color.warning))
                        statusView.setTextColor(Color.WHITE)
                    }
                    STATUS_REFILLING -> {
                        // Refilling
                        statusView.text = getString(R.string.station_status_refilling)
                        statusView.setBackgroundColor(Color.BLUE)
                        statusView.setTextColor(Color.WHITE)
                    }
                }
            } else {
                // The row for a pressure the station does not offer is removed from the layout.
                linearLayout.findViewById<View>(R.id.h35StatusRow).visibility = View.GONE
            }

            // If this station offers H70 and we have a status for it, display it.
            if (stationStatus.stationOffersH70 == true) {
                val statusView = linearLayout.findViewById<TextView>(R.id.h70Status)
                when (stationStatus.statusH70) {
                    STATUS_ONLINE -> {
                        // Online
                        statusView.text = getString(R.string.station_status_online)
                        statusView.setBackgroundColor(Color.GREEN)
                    }
                    STATUS_LIMITED -> {
                        // Low Fuel Level
                        statusView.text = getString(R.string.station_status_low_fuel)
                        statusView.setBackgroundColor(Color.YELLOW)
                    }
                    STATUS_OFFLINE, STATUS_ALSO_OFFLINE -> {
                        // Offline
                        statusView.text = getString(R.string.station_status_offline)
                        statusView.setBackgroundColor(getColor(R.color.warning))
                        statusView.setTextColor(Color.WHITE)
                    }
                    STATUS_REFILLING -> {
                        // Refilling
                        statusView.text = getString(R.string.station_status_refilling)
                        statusView.setBackgroundColor(Color.BLUE)
                        statusView.setTextColor(Color.WHITE)
                    }
                }
            } else {
                linearLayout.findViewById<View>(R.id.h70StatusRow).visibility = View.GONE
            }

            linearLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Display the distance in miles to the provided station, unless user location
     * is not available or disabled.
     * @param textView The TextView to which the distance will be rendered.
     * @param station The station to which the distance will be measured.
     */
    private fun showDistanceToStation(textView: TextView, station: Station) {
        // Distance needs a known location, the fine location permission and the show_my_location
        // setting. If any one is missing, the text view stays as inflated.
        if (lastKnownUserLocation == null || isLocationPermissionGranted() == false) {
            return
        }
        val showMyLocationEnabled =
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("show_my_location", false)
        if (!showMyLocationEnabled) {
            return
        }
        // distanceBetween writes the distance in meters to results[0]. Extra slots receive
        // bearings when the array is large enough.
        val results = FloatArray(3)
        try {
            // Each ?: return inside the argument list exits the whole function when a coordinate
            // is null.
            Location.distanceBetween(
                lastKnownUserLocation?.latitude ?: return,
                lastKnownUserLocation?.longitude ?: return,
                station.latitude?.toDouble() ?: return,
                station.longitude?.toDouble() ?: return,
                results
            )
        } catch (exception: NumberFormatException) {
            Log.e(
                TAG,
                "Caught exception parsing lat/long. Lat=" + station.latitude
            )
            return
        }

        // Show one decimal place below 100 miles, otherwise whole miles
        val distanceInMiles = convertToMiles(results[0])
        val distanceString =
            if (distanceInMiles < 100) String.format("%.1f", distanceInMiles) else distanceInMiles.roundToInt()
                .toString()
        textView.text = getString(
            R.string.distance_to_station,
            distanceString
        )
        textView.visibility = View.VISIBLE
    }

    /**
     * Return the Station for a given Google Maps marker.
     * @param marker The Google Maps marker.
     */
    private fun getStationForMarker(marker: Marker): Station {
        // The cast assumes the marker's tag was set to an Int index by updateMapToShowStations.
        return mStations[marker.tag as Int]
    }

    override fun onInfoWindowClick(marker: Marker) {
        DetailWindowDialog.newInstance(getStationForMarker(marker)).show(supportFragmentManager, null)
    }

    override fun onNavigateChosen(latitude: Double, longitude: Double) {
        launchAppIfAvailable(
            Intent(Intent.ACTION_VIEW, getUriForDirections(latitude, longitude)),
            R.string.error_nav_app_not_found
        )
    }

    /**
     * Locale.US with seven decimals always produces a '.' decimal point, whatever the device
     * locale. Only the second recognized app name selects the other URL form. Any other value,
     * including the default, gets the Google Maps directions URL.
     */
    private fun getUriForDirections(destinationLatitude: Double, destinationLongitude: Double): Uri {
        val latitude = String.format(Locale.US, "%.7f", destinationLatitude)
        val longitude = String.format(Locale.US, "%.7f", destinationLongitude)
        val navigationApp = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("navigation_app", "Google Maps")
        if (navigationApp == "Google Maps") {
            return Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$latitude,$longitude")
        } else if (navigationApp == "Waze") {
            return Uri.parse("https://www.waze.com/ul?ll=$latitude%2C$longitude&navigate=yes")
        } else {
            return Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$latitude,$longitude")
        }
    }

    private fun launchAppIfAvailable(intent: Intent, failureMessageRes: Int) {
        // resolveActivity returns null when no installed app can handle the intent. In that case a
        // toast replaces the launch, so startActivity is not called for an intent no app can
        // handle.
        if (isAppAvailableToHandleIntent(intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            Toast.makeText(this, failureMessageRes, Toast.LENGTH_SHORT).show()
        }
    }

    private fun isAppAvailableToHandleIntent(intent: Intent): Boolean {
        return intent.resolveActivity(packageManager) != null
    }

    /**
     * Replace CAFCP.org links with H2FCP.org links.
     */
    override fun onWebsiteChosen(url: String) {
        // The replacements run in order, and the last one also applies to the mobile host produced
        // by the first two. Both first patterns therefore end as the mobile subdomain of the
        // replacement domain.
        val newUrl = url
            .replace("//cafcp.org", "//m.cafcp.org")
            .replace("www.cafcp.com", "m.cafcp.org")
            .replace("cafcp.org", "h2fcp.org")
        launchAppIfAvailable(Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)), R.string.error_web_app_not_found)
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. It places no call, so no call
     * permission is needed.
     */
    override fun onPhoneCallChosen(phoneNumber: String) {
        launchAppIfAvailable(
            Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)),
            R.string.error_phone_app_not_found
        )
    }

    /**
     * These are layout click handlers, and the view argument is not used. The satellite button
     * selects HYBRID, which adds labels to the satellite imagery.
     */
    fun setMapTypeMap(view: View) {
        setMapType(GoogleMap.MAP_TYPE_NORMAL)
    }

    fun setMapTypeSatellite(view: View) {
        setMapType(GoogleMap.MAP_TYPE_HYBRID)
    }

    /**
     * The type is saved on every call, including the restore in onMapReady. The active type's
     * button is tinted with colorPrimary and the other with the primary text color. Types outside
     * these branches leave the tints unchanged.
     */
    private fun setMapType(mapType: Int) {
        mMap?.mapType = mapType
        mSharedPreferences.edit().putInt(MAP_TYPE_PREFERENCE_KEY, mapType).apply()
        when (mapType) {
            GoogleMap.MAP_TYPE_NORMAL -> {
                mapTypeNormalButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
                mapTypeSatelliteButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN)
            }
            GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_HYBRID        -> {
                mapTypeNormalButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN)
                mapTypeSatelliteButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    private val primaryTextColor: Int
        get() = getTextColor(android.R.attr.textColorPrimary)
    private val themeColor: Int
        get() = ContextCompat.getColor(this, R.color.colorPrimary)

    /**
     * Resolves a theme attribute. resolveRefs set to true follows references so that resourceId
     * points at the final resource.
     */
    fun getTextColor(colorAttr: Int): Int {
        val typedValue = TypedValue()
        theme.resolveAttribute(colorAttr, typedValue, true)
        val colorRes = if (typedValue.resourceId != 0) typedValue.resourceId else typedValue.data
        return ContextCompat.getColor(this, colorRes)
    }

    /**
     * Interstitials are allowed only after more than 30 days since install and more than 20
     * launches. Both counts come from the base class.
     */
    override fun isMeetConditionsToShowInterstitialAd() : Boolean =
        getDaysSinceInstall() > 30 && getLaunchCount() > 20

    /**
     * (0..100) holds 101 values, and 70 of them are below 70, so about 69 percent of calls return
     * the ad view id once past 7 days and 6 launches. All other calls return 0.
     */
    override fun getAdViewResourceId() : Int =
        if ((0..100).random() < 70 && getDaysSinceInstall() > 7 && getLaunchCount() > 6) R.id.adView else 0

    private fun putDouble(
        editor : SharedPreferences.Editor,
        key: String,
        value: Double
    ): SharedPreferences.Editor {
        return editor.putLong(key, java.lang.Double.doubleToRawLongBits(value))
    }

    private fun getDouble(
        prefs : SharedPreferences,
        key: String,
        defaultValue : Double
    ): Double {
        return java.lang.Double.longBitsToDouble(
            prefs.getLong(key, java.lang.Double.doubleToRawLongBits(defaultValue)))
    }

    /**
     * Converts numbers such as "18.999kg" to "18kg". Leaves text
     * such as "Unknown" unaffected.
     */
    private fun truncateKgDecimals(value: String?): String? {
        // "18.999kg" becomes "18kg", and " 5.5 KG" becomes " 5 KG". "18kg" has no decimal part and
        // is unchanged. Null stays null.
        val rx = """^(\s*\d+)\.\d+(\s*kg\s*)$""".toRegex(RegexOption.IGNORE_CASE)
        return value?.replace(rx) { matchResult ->
            val (wholeNumber, unit) = matchResult.destructured
            "$wholeNumber$unit"
        }
    }

    /**
     * One meter is about 0.000621371 miles, so 1609.344 m gives 1.0.
     */
    private fun convertToMiles(meters : Float): Double =
        (meters.toDouble() * 0.00062137119223733397)

    companion object {
        private const val TAG = "MainActivity"

        // Intent request codes
        private const val SETTINGS_ACTIVITY_REQUEST_CODE = 2249

        // Constants used to save and restore the activity state on rotation, etc.
        private const val MAP_CAMERA_TARGET_LATITUDE_PREFERENCE_KEY = "map_camera_target_latitude"
        private const val MAP_CAMERA_TARGET_LONGITUDE_PREFERENCE_KEY = "map_camera_target_longitude"
        private const val MAP_CAMERA_BEARING_PREFERENCE_KEY = "map_camera_bearing"
        private const val MAP_CAMERA_TILT_PREFERENCE_KEY = "map_camera_tilt"
        private const val MAP_CAMERA_ZOOM_LEVEL_PREFERENCE_KEY = "map_camera_zoom_level"

        // Constants used for the user's map type preferences
        private const val MAP_TYPE_PREFERENCE_KEY = "map_type"

        // Constants used to indicate a particular station's status
        private const val STATUS_ONLINE = "1"
        // Statuses are compared as strings against the feed's statusH35 and statusH70 values.
        // STATUS_ALSO_OFFLINE is shown the same way as STATUS_OFFLINE.
        private const val STATUS_LIMITED = "2"
        private const val STATUS_OFFLINE = "3"
        private const val STATUS_ALSO_OFFLINE = "5"
        private const val STATUS_REFILLING = "6"
    }
}

/**
 * On Android 15 and later, the color is painted as the decor view's background from an insets
 * listener instead of setting statusBarColor. The listener returns the insets as it received them.
 */
fun Activity.setStatusBarColor(window: Window) {
    val color = getColor(R.color.colorPrimaryDark)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            view.setBackgroundColor(color)
            insets
        }
    } else {
        window.statusBarColor = color
    }
}

/**
 * Runs the block on the main thread after the given number of milliseconds.
 */
fun performAfterDelay(delayMillis: Long, block: () -> Unit) {
    // The handler is bound to the main looper, so the block runs on the main thread whichever
    // thread calls this. It is not cancelled if the activity goes away.
    Handler(Looper.getMainLooper()).postDelayed(block, delayMillis)
}
