package com.gartaria.alt.fuel.stations

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Maintains a single Volley request queue.
 *
 * For efficiency, a single RequestQueue is shared across requests.
 */
object RequestQueueHelper {
    private lateinit var mRequestQueue: RequestQueue

    /**
     * The first caller's context creates the queue. Later calls return that same queue and ignore
     * their context.
     */
    fun getRequestQueue(context: Context): RequestQueue {
        if (!::mRequestQueue.isInitialized) {
            mRequestQueue = Volley.newRequestQueue(context)
        }
        return mRequestQueue
    }
}
