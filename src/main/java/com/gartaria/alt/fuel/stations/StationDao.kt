/*
 * Pages all stations through a DataSource factory, sorted by the dateLastConfirmed text in
 * descending order.
 */
package com.gartaria.alt.fuel.stations

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Query

@Dao
interface StationDao {
    @Query("SELECT * FROM Station ORDER BY dateLastConfirmed DESC")
    fun getAll(): DataSource.Factory<Int, Station>
}
