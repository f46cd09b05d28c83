/*
 * Fetches a map of hydrogen station statuses in a one-off, uncached Volley GET and writes the
 * result into a MainViewModel instead of handing it to a listener. parseNetworkResponse decodes
 * the body with the charset from the response headers. It then flattens the map's values into a
 * list of StationStatus, assigns that list to viewModel.stationStatuses, and posts the current
 * time to stationStatusesLastUpdated when the list is not empty. deliverResponse does nothing, so
 * observers of that timestamp are how the rest of the app learns that new statuses arrived.
 * Failures are only logged.
 */
package com.gartaria.alt.fuel.stations

import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Date

/**
 * Retrieves the status of all hydrogen stations as a quick, one-time, read-only operation. The
 * statuses can be read from the viewModel's stationStatuses property.
 */
class HydrogenStatusRequest(private val viewModel: MainViewModel) :
        Request<Boolean>(Request.Method.GET, getUrl(), getErrorListener()) {

    /**
     * These helpers live in the companion because they supply arguments to the Request superclass
     * constructor, where instance members cannot yet be used.
     */
    companion object {
        private const val TAG = "HydrogenStatusRequest"

        private fun getErrorListener(): Response.ErrorListener {
            return Response.ErrorListener { error ->
                Log.e(TAG, "got status code=" +
                        error?.networkResponse?.statusCode +
                        " error=" + error?.message + " network time (ms)=" +
                        error.networkTimeMs)
            }
        }

        /**
         * Appending the current time in milliseconds gives every request a distinct URL.
         */
        private fun getUrl(): String {
            val url = "https://m.cafcp.org/nocache/soss2-status-mini.json?_=" +
                    Date().time.toString()
            Log.e(TAG, url)
            return url
        }
    }

    init {
        setShouldCache(false) // Disable the cache for this request.
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<Boolean> {
        val jsonString = String(response.data,
                charset(HttpHeaderParser.parseCharset(response.headers)))
        // Gson uses this type to build a HashMap from station keys to containers, where each
        // container wraps one StationStatus under "n".
        val type: Type = object : TypeToken<HashMap<Int?, StationStatusContainer?>?>() {}.type
        val stationStatusMap = Gson().fromJson<HashMap<Int, StationStatusContainer>>(jsonString, type)
        Log.e(TAG, "Received statuses for " + stationStatusMap.size + " stations.")
        // The map keys are dropped. Callers match statuses by the stationNumber field against
        // Station.hydrogenStatusId. An empty response gives an empty list, and no timestamp is
        // posted.
        val stationStatuses = stationStatusMap.map { (_, value) -> value.status }.toList()
        // This is a plain field assignment made on Volley's worker thread. postValue on the
        // timestamp below is what makes MainActivity redraw and read the new list.
        viewModel.stationStatuses = stationStatuses
        if (stationStatuses.isNotEmpty()) {
            viewModel.stationStatusesLastUpdated.postValue(Date().time)
        }
        // The Boolean result is always true, and deliverResponse ignores it.
        return Response.success(true, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: Boolean) {
        // Do nothing.
    }

    /**
     * Represents a station and its inventory status.
     */
    class StationStatus {
        /**
         * Gson fills these fields by reflection. The private setters keep other code from changing
         * them.
         */
        @SerializedName("s")
        var stationNumber: String? = null
            private set

        @SerializedName("s3")
        var statusH35: String? = null
            private set

        @SerializedName("s7")
        var statusH70: String? = null
            private set

        @SerializedName("c3")
        var inventoryH35: String? = null
            private set

        @SerializedName("c7")
        var inventoryH70: String? = null
            private set

        @SerializedName("e3")
        var stationOffersH35: Boolean? = null
            private set

        @SerializedName("e7")
        var stationOffersH70: Boolean? = null
            private set

        /**
         * MainActivity subtracts this value from the current time divided by 1000, so it is
         * treated as epoch seconds.
         */
        @SerializedName("m")
        var lastUpdate: Long? = null //1444267339,
            private set

        override fun toString(): String {
            return "StationStatus[" + inventoryH35 + "," + inventoryH70 + "]"
        }
    }


    /**
     * parseNetworkResponse reads status for every map entry, so each entry is expected to carry an
     * "n" object.
     */
    class StationStatusContainer {
        @SerializedName("n")
        lateinit var status: StationStatus
    }
}
