/*
 * Each create() call asks the DAO's paged query for a new DataSource. The paging library needs a
 * new one every time the previous source is invalidated.
 */
package com.gartaria.alt.fuel.stations

import androidx.paging.DataSource

/**
 * Provides a [DataSource] for the [Station]s.
 */
class SearchLocationDataSourceFactory(private val dao: StationDao) : DataSource.Factory<Int, Station>() {
    private var locationQuery: String? = ""
    private var commodityQuery: String? = ""

    override fun create(): DataSource<Int, Station> {
        return dao.getAll().create()
    }
}
