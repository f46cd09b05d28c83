/*
 * Room type converters that store a list of nullable strings as one JSON text column and read it
 * back with Gson. Malformed JSON is logged and read as a null list instead of throwing.
 */
package com.gartaria.alt.fuel.stations

import android.util.Log
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

class Converters {
    @TypeConverter
    fun fromString(value: String?): List<String?>? {
        return try {
            // The anonymous TypeToken keeps the generic List<String?> type, which erasure would
            // otherwise drop.
            val listType = object : TypeToken<List<String?>?>() {}.type
            Gson().fromJson(value, listType)
        } catch (e: JsonSyntaxException) {
            Log.e("Station", "Couldn't read JSON list, value=$value")
            null
        }
    }

    @TypeConverter
    fun fromList(list: List<String?>?): String {
        return Gson().toJson(list)
    }
}
