/*
 * Holds the map screen's activity-scoped state: a LiveData paged list of stations from Room, a
 * refreshing flag, and the latest hydrogen statuses with their timestamp LiveData.
 * HydrogenStatusRequest writes the statuses. The database is obtained with a ready callback, which
 * posts refreshing true and then false. The paged list is built once in init from
 * SearchLocationDataSourceFactory with a page size of 10000.
 */
package com.gartaria.alt.fuel.stations

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val stations: LiveData<PagedList<Station>>
    private val _isRefreshing = MutableLiveData<Boolean>()
    val isRefreshing: LiveData<Boolean> get() = _isRefreshing
    /**
     * Assigned from Volley's worker thread without synchronization. MainActivity reads it on the
     * main thread after the timestamp LiveData changes.
     */
    var stationStatuses: List<HydrogenStatusRequest.StationStatus>? = null
    var stationStatusesLastUpdated: MutableLiveData<Long?> = MutableLiveData()

    private val stationDao = StationDatabase[application, {
        onDatabaseReady()
    }
    ].stationDao()
    private val stationFactory: SearchLocationDataSourceFactory = SearchLocationDataSourceFactory(stationDao)

    fun fetchData(): DataSource.Factory<Int, Station> {
        return stationDao.getAll()
    }

    /**
     * postValue can be called from any thread. Several posts made before the main thread runs
     * collapse into the last one. The true-then-false pair in onDatabaseReady may therefore reach
     * observers as false alone.
     */
    fun setRefreshing(isRefreshing: Boolean = false) {
        // To set a new value while on the main thread, use setValue instead of postValue.
        _isRefreshing.postValue(isRefreshing)
    }

    private fun onDatabaseReady() {
        Log.e(TAG, "Database is ready!")
        setRefreshing(true)
        setRefreshing(false)
    }

    companion object {
        private const val TAG = "MainViewModel"
        private const val PAGE_SIZE = 10000
    }

    /**
     * Initializers and init blocks run in declaration order, so stationFactory is already set when
     * this block runs.
     */
    init {
        stations = LivePagedListBuilder(stationFactory, PAGE_SIZE).build()
    }
}
