/*
 * Stand-in for the Google Maps SDK's client (com.google.android.gms.maps), whose renderer only runs
 * inside Google Play services. The map keeps what it is given, draws nothing, and lets its markers be
 * read back.
 */
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.log2
import kotlin.math.min

class GoogleMap internal constructor() {
    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
    var isMyLocationEnabled = false
    val minZoomLevel = 2f
    val maxZoomLevel = 21f
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), minZoomLevel, 0f, 0f)
        private set
    private var style: MapStyleOptions? = null
    private var adapter: InfoWindowAdapter? = null
    private var clickListener: OnInfoWindowClickListener? = null
    private val addedMarkers = ArrayList<Marker>()

    val mapStyle: MapStyleOptions? get() = style
    val infoWindowAdapter: InfoWindowAdapter? get() = adapter
    val onInfoWindowClickListener: OnInfoWindowClickListener? get() = clickListener
    val markers: List<Marker> get() = addedMarkers

    /**
     * Always returns true and keeps the style, while the real map returns false when it finds
     * problems in the style.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        this.style = style
        return true
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        this.adapter = adapter
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        clickListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        val moved = update.move(cameraPosition)
        cameraPosition = CameraPosition(moved.target, moved.zoom.coerceIn(minZoomLevel, maxZoomLevel), moved.tilt, moved.bearing)
    }

    fun addMarker(options: MarkerOptions): Marker? = Marker(options).also { addedMarkers.add(it) }

    fun clear() {
        addedMarkers.clear()
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_HYBRID = 4
    }
}

class UiSettings internal constructor() {
    var isMapToolbarEnabled = true
    var isZoomControlsEnabled = false
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(internal val move: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    /**
     * Centres the bounds at the largest zoom whose 256-pixel world tiles fit them inside the view
     * less the padding on each side.
     */
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = CameraUpdate {
        val longitudeSpan = (bounds.northeast.longitude - bounds.southwest.longitude).coerceAtLeast(1e-6)
        val latitudeSpan = (bounds.northeast.latitude - bounds.southwest.latitude).coerceAtLeast(1e-6)
        // Latitude scales linearly here, 180 degrees over 256 pixels. The real map uses the
        // Mercator projection, so the zoom differs for tall or far-north bounds.
        val scale = min((width - 2 * padding) * 360.0 / (256 * longitudeSpan),
            (height - 2 * padding) * 180.0 / (256 * latitudeSpan))
        CameraPosition(bounds.center, log2(scale).toFloat(), 0f, 0f)
    }
}

object MapsInitializer {
    enum class Renderer { LATEST, LEGACY }

    fun interface OnMapsSdkInitializedCallback {
        fun onMapsSdkInitialized(renderer: Renderer)
    }

    fun initialize(context: Context, renderer: Renderer?, callback: OnMapsSdkInitializedCallback?): Int {
        callback?.onMapsSdkInitialized(renderer ?: Renderer.LATEST)
        return 0
    }
}

/**
 * A plain view in place of the map; the map goes to each getMapAsync callback on the main thread
 * once the view exists.
 */
class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val callbacks = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        deliverMap()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        callbacks.add(callback)
        if (view != null) {
            deliverMap()
        }
    }

    private fun deliverMap() {
        Handler(Looper.getMainLooper()).post {
            val ready = callbacks.toList()
            callbacks.clear()
            ready.forEach { it.onMapReady(map) }
        }
    }
}
