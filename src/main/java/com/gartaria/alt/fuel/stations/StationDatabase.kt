/*
 * Builds one shared Room database of stations, seeded from a bundled asset file when it is first
 * created, and hands out its DAO. The get operator is synchronized, so concurrent callers build
 * the database only once. The callback passed to that first call runs each time Room opens the
 * database.
 */
package com.gartaria.alt.fuel.stations

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Station::class], version = 16)
@TypeConverters(Converters::class)
abstract class StationDatabase : RoomDatabase() {
    abstract fun stationDao(): StationDao

    companion object {
        private const val DATABASE_NAME = "alt-fuel-stations.db"

        private var instance: StationDatabase? = null

        @Synchronized
        operator fun get(context: Context, function: () -> Unit): StationDatabase {
            if (instance == null) {
                // applicationContext keeps the database from holding an activity. The function
                // captured here is the only one ever used, because later calls return the cached
                // instance.
                instance = Room.databaseBuilder(context.applicationContext,
                    StationDatabase::class.java,
                    DATABASE_NAME)
                    .createFromAsset("databases/alt-fuel-stations.db")
                    .fallbackToDestructiveMigration(true)
                    .addCallback(object : RoomDatabase.Callback() {
                        override fun onOpen(db: SupportSQLiteDatabase) {
                            function()
                        }
                    })
                    .build()
            }
            return instance!!
        }
    }
}
