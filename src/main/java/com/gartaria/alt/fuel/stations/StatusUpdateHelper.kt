package com.gartaria.alt.fuel.stations

import android.content.Context

object StatusUpdateHelper {
    /**
     * Only the hydrogen variant has a realtime status feed; it is fetched into viewModel.
     */
    fun update(context: Context, viewModel: MainViewModel) {
        if (VariantHelper.isHydrogenVariant()) {
            RequestQueueHelper.getRequestQueue(context).add(HydrogenStatusRequest(viewModel))
        }
    }
}
