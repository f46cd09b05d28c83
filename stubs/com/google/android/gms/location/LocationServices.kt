/*
 * Stand-in for Google Play services' fused location client (com.google.android.gms.location): the
 * last location is the newest last known location of Android's own LocationManager.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    val lastLocation: Task<Location?>
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Task(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }
}
