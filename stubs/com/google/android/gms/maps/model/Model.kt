/*
 * Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model): plain values
 * that the maps stand-in keeps.
 */
package com.google.android.gms.maps.model

import android.content.Context

/**
 * Stores coordinates as given; the SDK clamps latitude to [-90, 90] and wraps longitude.
 */
class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder internal constructor() {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        // Plain minima and maxima; the SDK's builder picks the shorter longitude span across the
        // 180th meridian.
        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
    }

    companion object {
        fun builder() = Builder()
    }
}

class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun tilt(tilt: Float) = apply { this.tilt = tilt }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

class BitmapDescriptor internal constructor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_RED = 0f
    const val HUE_ORANGE = 30f
    const val HUE_YELLOW = 60f
    const val HUE_GREEN = 120f
    const val HUE_BLUE = 240f

    /**
     * Any hue is accepted; the SDK rejects hues outside [0, 360).
     */
    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
}

class Marker internal constructor(val options: MarkerOptions) {
    val position: LatLng get() = options.position!!
    var tag: Any? = null
}

class MapStyleOptions(val json: String) {
    companion object {
        fun loadRawResourceStyle(context: Context, resourceId: Int) =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}
