package com.gartaria.alt.fuel.stations

import android.content.Context

object StatusUpdateHelper {
    /**
     * Has no body, so calling it changes neither context nor viewModel.
     */
    fun update(context: Context, viewModel: MainViewModel) {
    }
}
